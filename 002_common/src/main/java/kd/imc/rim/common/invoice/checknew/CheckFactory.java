/*
 * Picks the invoice-check implementation: a blank class name gives AwsCheckService, otherwise the
 * named class is instantiated reflectively.
 */
package kd.imc.rim.common.invoice.checknew;

import kd.bos.util.StringUtils;
import kd.imc.rim.common.invoice.checknew.impl.AwsCheckService;
import kd.imc.rim.common.message.exception.MsgException;

public class CheckFactory {

	public static CheckService getDefaultCheckService(){
		return new AwsCheckService();
	}
	
	
	public static CheckService getCheckService(String checkImplStr) {
		if(StringUtils.isEmpty(checkImplStr)) {
			return getDefaultCheckService();
		}
		try {
			// Each call builds a new instance; an unknown class, no usable no-argument
			// constructor, or a class that does not implement CheckService all surface as
			// MsgException.
			CheckService checkService = (CheckService)Class.forName(checkImplStr).newInstance();
			return checkService;
		} catch (Exception e) {
			throw new MsgException(e,"查验方式配置有误，请检查进项配置-收票管理配置-识别查验方式配置",e.getMessage());
		}
	}
	
}
