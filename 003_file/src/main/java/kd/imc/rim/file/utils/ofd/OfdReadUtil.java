/*
 * Finds and reads the invoice data file inside an unzipped OFD package by following a chain of XML
 * references: OFD.xml points to the DocRoot document, that document points to an Attachments list,
 * and the first Attachment's FileLoc names the data file. Paths inside these XML files are
 * relative, so getLastDirPath keeps only the directory part of the referring file and prefixes it,
 * giving a key that matches the zip entry names. An XBRL attachment is returned as raw XML with
 * its file name, and any other attachment is turned into a map by XmlUtil.Dom2Map. The path
 * helpers and getTextByPath are also used by OfdSignUtil, and parse failures are logged and
 * rethrown as KDException with LOAD_ERROR or EXTRACT_ERROR.
 */
package kd.imc.rim.file.utils.ofd;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.file.utils.CompressHelper;
import kd.imc.rim.file.utils.StrUtil;
import kd.imc.rim.file.utils.XmlUtil;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public class OfdReadUtil {
	
	private static Log LOGGER = LogFactory.getLog(OfdReadUtil.class);

	/**
	 * Returns either the three file_type/file_data/file_name keys for XBRL, or whatever map
	 * XmlUtil.Dom2Map builds from the attachment XML.
	 */
	public static Map<String, Object> extractData(byte[] fileBytes) {
		// 1.解析  ZIP文件，获取文件Map
		Map<String, byte[]> decompressFileMap = CompressHelper.decompress(fileBytes);
		
		//2.解析OFD.XML文件，获取发票详情文件路径
		byte[] ofdMainByte = decompressFileMap.get("OFD.xml");
		// getTextByPath strips leading slashes, so a DocRoot of "/Doc_0/Document.xml" becomes
		// "Doc_0/Document.xml", and dirPath becomes "Doc_0/".
		String docRootPath = getTextByPath(ofdMainByte, "DocBody/DocRoot");
		StringBuilder dirPath = getLastDirPath(docRootPath);
		
		//3.解析发票详情文件
		byte[] documentByte = decompressFileMap.get(docRootPath);
		String attachmentsPath = getTextByPath(documentByte, "Attachments");
		//每个xml 都保存了所有Attachments 的path ，这里拼接path 是为了消除相对路径
		String path = dirPath.append(attachmentsPath).toString().trim();
		byte[] attachmentsByte = decompressFileMap.get(path);
		//4.获取发票详情文件路径，并读取
		String attachmentPath = getTextByPath(attachmentsByte, "Attachment/FileLoc");
		// element() returns only the first Attachment, so only that one is read. Its FileLoc is
		// relative to the Attachments file, e.g. "Doc_0/Attachs/" plus "invoice.xml".
		dirPath = getLastDirPath(path).append(attachmentPath);
		byte[] invoiceByte = decompressFileMap.get(dirPath.toString());
		Document document = getDocumentByBytes(invoiceByte);
		// getName gives the local name without any namespace prefix, so "xbrl" matches whether or
		// not the root is prefixed.
		String rootName = document.getRootElement().getQName().getName();
		if("xbrl".equalsIgnoreCase(rootName) || (StringUtils.isNotEmpty(attachmentPath) 
				&& attachmentPath.toLowerCase(Locale.ROOT).endsWith("xbrl"))) {
			//xbrl文件
			String fileName = attachmentPath;
			// The last path segment is kept as the file name, e.g. "sub/a.xbrl" gives "a.xbrl".
			String[] attachmentArr = attachmentPath.split("/");
			if(attachmentArr.length>0) {
				fileName = attachmentArr[attachmentArr.length-1];
			}
			Map<String,Object> dataMap = new HashMap<>();
			dataMap.put("file_type", "xbrl");
			dataMap.put("file_data", document.asXML());
			dataMap.put("file_name", fileName);
			return dataMap;
		}else {
			//非xbrl文件
			return getInvoiceMap(invoiceByte);
		}
	}
	
	/**
	 * Parses the bytes again and serializes to XML text before converting. Any failure in parsing
	 * or mapping surfaces as EXTRACT_ERROR.
	 */
	private static Map<String, Object> getInvoiceMap(byte[] invoiceByte) {
		try {
			Document document = getDocumentByBytes(invoiceByte);
			String xml = document.asXML();
			Map<String, Object> invMap = XmlUtil.Dom2Map(xml);
			return invMap;
		} catch (Exception e) {
			LOGGER.error(OfdErrorType.EXTRACT_ERROR.toString(), e);
			throw new KDException(OfdErrorType.EXTRACT_ERROR);
		}
	}
	
	/**
	 * Same parse as getElementByByte, but a failure is reported as EXTRACT_ERROR instead of
	 * LOAD_ERROR.
	 */
	private static Document getDocumentByBytes(byte[] invoiceByte) {
		try {
			return XmlUtil.loadXML(invoiceByte);
		} catch (Exception e) {
			LOGGER.error(OfdErrorType.EXTRACT_ERROR.toString(), e);
			throw new KDException(OfdErrorType.EXTRACT_ERROR);
		}
	}
	
	/**
	 * 根据元素的BaseLoc 读取获取该 元素的内容
	 * @param ofdFileMap
	 * @param element
	 * @param dirPath
	 * @return
	 */
	public static Element getElementByPath(Map<String, byte[]> ofdFileMap, Element element, String dirPath) {
		// Plain concatenation, so dirPath must end with "/" and BaseLoc must be relative. No
		// leading slash is removed here.
		String pagePath = dirPath + element.attributeValue("BaseLoc");
		return getElementByByte(ofdFileMap.get(pagePath));
	}
	
	/**
	 * basePath的读取规则是 去掉路径中 第一个 "/"
	 * @param basePath
	 * @return
	 */
	public static Element getElementByPath(Map<String, byte[]> ofdFileMap, String basePath) {
		return getElementByByte(getByteByPath(ofdFileMap, basePath));
	}
	
	/**
	 * basePath的读取规则是 去掉路径中 第一个 "/"
	 * @param basePath
	 * @return
	 */
	public static byte[] getByteByPath(Map<String, byte[]> ofdFileMap, String basePath) {
		// Only one leading slash is removed, because the zip entry keys have none, e.g.
		// "/Doc_0/Pages/Page_0/Content.xml" becomes "Doc_0/Pages/Page_0/Content.xml".
		if(basePath != null && basePath.startsWith("/")) {
			basePath = basePath.substring(1);
		}
		return ofdFileMap.get(basePath);
	}
	
	/**
	 * Any load failure is logged and rethrown as LOAD_ERROR.
	 */
	public static Element getElementByByte(byte[] fileByte) {
		try {
			Document document = XmlUtil.loadXML(fileByte);
			return document.getRootElement();
		} catch (Exception e) {
			LOGGER.error(OfdErrorType.LOAD_ERROR.toString(), e);
			throw new KDException(OfdErrorType.LOAD_ERROR);
		}
	}

	/**
	 * 得到BaseLoc 中的路径，去除.Xxx
	 * @param path
	 * @return
	 */
	public static StringBuilder getLastDirPath(String path) {
		StringBuilder buffer = new StringBuilder();
		String[] pathArr = path.split("/");
		for (String s : pathArr) {
			// Empty segments and any segment containing a dot are dropped as file names, so
			// "/Doc_0/Signs/Sign_0/Signature.xml" gives "Doc_0/Signs/Sign_0/". A directory whose
			// name contains a dot is dropped too.
			if(s == null || s.trim().equals("") || s.contains(".")) {
				continue;
			}
			buffer.append(s).append('/');
		}
		return buffer;
	}

	/**
	 * 拼接Document的路径
	 * @param path
	 * @param lastPath
	 * @return
	 */
	public static String getDirPath(String path, String lastPath) {
		//获取签章 引用，需要得到路径
		if(!StrUtil.isEmpty(path)) {
			//防止 '/Signs/Sign_0/Signature.xml' 和 'Signs/Sign_0/Signature.xml' 不一致
			if(path.startsWith("/")) {
				// One leading slash is removed so the result is usable as a zip key.
				path = path.substring(1);
			}
			
			if(!StrUtil.isEmpty(lastPath)) {
				lastPath = getLastDirPath(lastPath).toString();
				//防止路径出现重复拼接
				if(!path.startsWith(lastPath)) {
					// Example: path "Sign_0/Signature.xml" with lastPath
					// "Doc_0/Signs/Signatures.xml" gives prefix "Doc_0/Signs/" and result
					// "Doc_0/Signs/Sign_0/Signature.xml". A path already starting with that prefix
					// is left unchanged.
					path = lastPath + path;
				}
			}
		}
		return path;
	}

	/**
	 * 允许汉字 在端节点
	 * @param fileByte
	 * @param path
	 * @return
	 */
	public static String getTextByPath(byte[] fileByte, String path) {
		// Walks the slash-separated element names from the root. A segment with no matching child
		// is skipped silently, so a wrong path yields the text of the deepest element that did
		// match.
		try {
			Element elementNow = getElementByByte(fileByte);
			//获取签章 引用，需要得到路径
			String[] dirArr = path.split("/");
			for (String dir : dirArr) {
				boolean moreFlag = false;
				if(dir.contains("|||")) {
					//路径写成 元素名|||Name属性值 时，取该名称下 Name 属性匹配的子元素
					String[] arr = dir.split("\\|\\|\\|");
					if(arr != null && arr.length==2) {
						List<Element> elementList = elementNow.elements(arr[0]);
						for (Element e : elementList) {
							if(arr[1].equals(e.attributeValue("Name"))) {
								elementNow = e;
								moreFlag = true;
								break;
							}
						}
					}
				}
				// When a "|||" segment finds no element with that Name attribute, the whole
				// segment is looked up as a plain element name.
				if(!moreFlag && elementNow.element(dir) != null) {
					elementNow = elementNow.element(dir);
				}
			}
			// getText returns only this element's own text, not that of its descendants.
			String text = elementNow.getText();
			text = removeStartSymbol(text, "/");
			return text;
		} catch (Exception e) {
			// A LOAD_ERROR thrown by getElementByByte is also caught here, so callers always see
			// EXTRACT_ERROR from this method.
			LOGGER.error(OfdErrorType.EXTRACT_ERROR.toString(), e);
			throw new KDException(OfdErrorType.EXTRACT_ERROR);
		}
	}
	
	/**
	 * Removes one character per pass while the string starts with the symbol, so "//a/b" becomes
	 * "a/b". It stops once the string is empty.
	 */
	private static String removeStartSymbol(String str, String symbol) {
		while (!StrUtil.isEmpty(str) && str.startsWith(symbol)) {
			str = str.substring(1);
		}
		return str;
	}
}
