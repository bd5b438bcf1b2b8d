package kd.imc.rim.file.utils.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This contract reads and writes XML through dom4j. Lists come back raw, and their element type is
 * fixed by each implementation.
 */
public interface IXMLShell {

	/*********************************
	 * 从XML文件中读取数据。
	 * 
	 * @param in
	 *            文件输入流
	 * @return xml数据
	 */
	public List parseXML(InputStream in) throws Exception;

	/*********************************
	 * 从XML文件中读取数据。
	 * 
	 * @param f
	 *            文件
	 * @return xml数据
	 */
	public List parseXML(File f) throws Exception;

	/*********************************
	 * 将文档通过输出流生成XML文件
	 * 
	 * @param doc
	 *            XML文档
	 * @param out
	 *            输出流
	 * @param charset
	 *            字符集
	 */
	public void saveXML(Document doc, OutputStream out, String charset) throws IOException;

	/**
	 * File variant of saveXML; charset means the same as in the stream variant.
	 */
	public void saveXML(Document doc, File f, String charset) throws IOException;

	/*********************************
	 * 根据doc文档生成头
	 */
	public Document genXMLRootEle(Document doc);

	/**********************************
	 * 根据后台的数据对象，把对象里的数据递归的插入到dom xml中，在调用genXMLRootEle后继续调用
	 */
	public void recurInsertEle(Element ele, Object bufferObj) throws Exception;

	/**********************************
	 * 根据一个xml，迭代式的生产格式化数据
	 */
	public List recurReadEle(Element ele) throws Exception;

}
