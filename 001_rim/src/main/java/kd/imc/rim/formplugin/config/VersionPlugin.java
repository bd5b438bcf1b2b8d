/*
 * Fills the textfield with the text of the classpath resource templates/rim_version.txt when the
 * form is created.
 */
package kd.imc.rim.formplugin.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.query.config.ListConfigUtil;

import org.apache.commons.io.IOUtils;

/**
 * 版本信息表单插件
 */
public class VersionPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        //获取版本信息
        this.getModel().setValue("textfield", getVersion());
    }

    /**
     * Reads the whole resource as UTF-8 through the class loader of ListConfigUtil. If the
     * resource is absent it returns null, so the field is set to null. Read failures are wrapped
     * in a KDException with code 0001.
     */
    private static synchronized String getVersion(){
        try(InputStream inStream = ListConfigUtil.class.getClassLoader().getResourceAsStream("templates/rim_version.txt")){
            if (null == inStream)
                return null;
            return IOUtils.toString(inStream, "utf-8");
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("0001", "获取版本失败"));
        }
    }
}
