/*
 * Downloads, stores, reads and classifies invoice files for the rest of the module. The download
 * methods share one flow: rewrite the url with the "url_replace" config, build a GET, follow 302
 * redirects by calling themselves again, pick a suffix from the Content-Disposition header or else
 * from Content-Type, then save the body to the temp file cache, upload it to the file server or
 * return it as bytes. downLoadAndUpload also records each finished download in
 * "rim_download_file", keyed by the MD5 of the url, so a later call for the same url returns the
 * stored path without fetching again. The remaining methods are stream, suffix and path helpers
 * that these flows and outside callers use.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.message.exception.MsgException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * File download, upload and reading helpers
 *
 */
public class FileUtils {

	/**
	 * Shared by every logging call in this class; it is created under HttpUtil's class, so these
	 * messages appear under that logger's name.
	 */
	private static Log logger = LogFactory.getLog(HttpUtil.class);

	/**
	 * File type suffixes
	 */
	public static final String FILE_TYPE_PDF = "pdf";
	/**
	 * Along with FILE_TYPE_JPG, these are plain suffix constants for callers; the methods shown
	 * compare against literal strings instead.
	 */
	public static final String FILE_TYPE_OFD = "ofd";
	public static final String FILE_TYPE_JPG = "jpg";

	/**
	 * System property holding the working directory
	 */
	private final static String USER_DIR = "user.dir";

	/**
	 * Temporary file folder name
	 */
	private final static String FILE_TEMP="fileTemp";

	/**
	 * Absolute path of the temporary file folder
	 */
	public final static String BASE_UPLOAD_ABS_PATH=System.getProperty(USER_DIR)+File.separator+FILE_TEMP+File.separator;



	/**
	 * Returns the digest as 64 lowercase hex characters, or null if reading fails. The stream is
	 * closed in every case, so callers must not reuse it.
	 */
	public static String getSHA256(InputStream file){
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// Reads in 8 KB chunks so large files are hashed without being held in memory.
			byte[] buffer = new byte[8192];
			int len;
			while ((len = file.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			return new String(Hex.encodeHex(digest.digest()));
		}catch (Exception e){
			return null;
		}finally {
			try {
				if (file != null) {
					file.close();
				}
			} catch (IOException e) {
			}
		}

	}


	/**
	 * Downloads a file and uploads it to the file server
	 * @param fileUrl download address
	 * @return stored file path
	 */
	public static String downLoadAndUpload(String fileUrl) {
		// A null file name makes the target method generate one, and the proxy is used.
		return downLoadAndUpload(fileUrl, null);
	}


	/**
	 * Opens a GET stream for the given address
	 * @param url download address
	 * @return response content stream
	 */
	public static InputStream getInputStreamByGet(String url) throws ClientProtocolException, IOException {
		// Both timeouts are 60000 ms.
		return getInputStreamByGet(url, 60000, 60000);
	}


	/**
	 * Opens a GET stream for the given address with the given timeouts
	 * @param url download address
	 * @return response content stream
	 */
	private static InputStream getInputStreamByGet(String url, int connectionTimeout, int readTimeout) throws ClientProtocolException, IOException {
		// A new client is created for each call. It is not closed here because the returned
		// content stream is still being read through it.
		CloseableHttpClient httpclient = HttpClients.createDefault();
		HttpGet httpGet = getHttpGet(url);
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(connectionTimeout).setSocketTimeout(readTimeout).build();
		httpGet.setConfig(requestConfig);
		CloseableHttpResponse response = httpclient.execute(httpGet);
		// Returns the live entity stream; the caller reads it and must close it.
		return response.getEntity().getContent();
	}

	/**
	 * Downloads a file and saves it to the temporary file cache
	 * @param fileUrl download address
	 * @param fileName file name, the suffix is added when missing
	 * @return temporary file url, or the input when it is not an http address
	 */
	public static String downLoadAndUploadTemp(String fileUrl, String fileName){
		String tempSavePath = "";
		// Only values starting with "http" are fetched; anything else, such as an existing stored
		// path, comes back unchanged.
		if(!StringUtils.isEmpty(fileUrl) && fileUrl.indexOf("http") == 0){
			AwsFpyService service = AwsFpyService.newInstance();
			HttpClient client = HttpUtil.getConnection(service.getProxy(), false);
			// replaceUrl runs before the request is built, so config rewrites also apply to
			// redirect targets when this method recurses.
			HttpGet get =  getHttpGet(replaceUrl(fileUrl));
			CloseableHttpResponse response = null;
			try {
				long start = System.currentTimeMillis();
				response = (CloseableHttpResponse) client.execute(get);
				int statusCode = response.getStatusLine().getStatusCode();
				if(HttpStatus.SC_OK == statusCode){
					String fileType = "";
					fileType = getSuffixFromDisposition(response);
					if(StringUtils.isEmpty(fileType)){
						fileType = getSuffixFromContentType(response);
					}

					HttpEntity entity = response.getEntity();
					if (StringUtils.isEmpty(fileName)) {
						// Unlike downLoadAndUpload, the suffix is appended even when no type was
						// found.
						fileName = UUID.randomUUIDZero() + '.' + fileType;
					}else if(fileName.indexOf('.') < 0)	{
						fileName = fileName + '.' + fileType;
					}
					// Saves the body to the shared temp file cache and returns its url instead of
					// a permanent file server path.
					tempSavePath = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, entity.getContent(), 5000);
				} else if(HttpStatus.SC_MOVED_TEMPORARILY == statusCode) {
					// 302 redirect
					Header header = response.getFirstHeader("location");
					String newUrl = header.getValue();
					logger.info("\u91cd\u5b9a\u5411:" + newUrl);
					// Recurses on the Location header with the same file name. Returning here
					// still runs the finally block, which closes this response before the new
					// request is sent.
					return downLoadAndUploadTemp(newUrl, fileName);
				} else {
					logger.error(String.format("\u4e0b\u8f7d\u6587\u4ef6\u5931\u8d25[%s]%s", statusCode, fileUrl));
				}
				logger.info(String.format("\u4e0b\u8f7d\u6587\u4ef6\u8017\u65f6[%s]%s", System.currentTimeMillis() - start, fileUrl));
			} catch (IOException e) {
				logger.error("\u4e0b\u8f7d\u6587\u4ef6\u5931\u8d25" + fileUrl, e);
			} finally {
				if (response != null) {
					try {
						response.close();
					} catch (IOException e) {
					}
				}
				try {
					// Aborting and then releasing the request returns the connection to the client
					// whatever state the response is in.
					get.abort();
					get.releaseConnection();
				} catch (Exception e) {}
			}
			// Stays "" when the status is neither 200 nor 302 or when an IOException was logged.
			return tempSavePath;
		} else {
			return fileUrl;
		}
	}

	/**
	 * Downloads a file and uploads it to the file server
	 * @param fileUrl download address
	 * @param fileName file name, the suffix is added when missing
	 * @return stored file path
	 */
	public static String downLoadAndUpload(String fileUrl, String fileName) {
		return downLoadAndUpload(fileUrl, fileName, true);
	}

	/**
	 * With proxy false the client connects directly, without the proxy from AwsFpyService. Returns
	 * the stored path, "" when the download fails, or null when no file type can be determined.
	 */
	public static String downLoadAndUpload(String fileUrl, String fileName, boolean proxy) {
		logger.info("downLoadAndUpload fileUrl:{}, fileName:{}",fileUrl, fileName);
		String tempSavePath = "";
		if(!StringUtils.isEmpty(fileUrl) && fileUrl.indexOf("http") == 0){
			// reuse an earlier download of the same url
			String fileId = MD5.md5Hex(fileUrl);
			QFilter filter = new QFilter("fileid", "=", fileId);
			DynamicObject obj = QueryServiceHelper.queryOne("rim_download_file", "id,file_url", new QFilter[]{filter});
			// A cached row is used only if it has a non-empty file_url; otherwise the file is
			// downloaded again.
			if(obj != null && !StringUtils.isEmpty(obj.getString("file_url"))){
				return obj.getString("file_url");
			}

			HttpClient client = null;
			AwsFpyService service = AwsFpyService.newInstance();
			if (proxy) {
				client = HttpUtil.getConnection(service.getProxy(), false);
			}else {
				client = HttpUtil.getConnection(null, false);
			}
			HttpGet get =  getHttpGet(replaceUrl(fileUrl));
			CloseableHttpResponse response = null;
			try {
				long start = System.currentTimeMillis();
				response = (CloseableHttpResponse) client.execute(get);
				int statusCode = response.getStatusLine().getStatusCode();
				if(HttpStatus.SC_OK == statusCode){
					String fileType = "";
					fileType = getSuffixFromDisposition(response);
					logger.info("downLoadAndUpload getSuffixFromDisposition fileType:{}", fileType);
					if (StringUtils.isEmpty(fileType)) {
						fileType = getSuffixFromContentType(response);
						logger.info("downLoadAndUpload getSuffixFromContentType2 fileType:{}", fileType);
					}

					HttpEntity entity = response.getEntity();
					if (StringUtils.isEmpty(fileName)) {
						// With no type found, the generated name gets no suffix, so the check
						// below rejects it.
						fileName = UUID.randomUUIDZero() + (StringUtils.isEmpty(fileType) ? "" : "." + fileType);
					} else if (fileName.indexOf('.') < 0 && !StringUtils.isEmpty(fileType)) {
						fileName = fileName + '.' + fileType;
					}
					// Upload proceeds when a type is known or the given name already has a dot.
					// For example, "a.ofd" with no usable headers is still uploaded, but a bare
					// "a" is not.
					if (!StringUtils.isEmpty(fileType) || fileName.indexOf('.') >= 0) {
						// Stores the file under the invoice directory, with the file name as the
						// last part of the path.
						tempSavePath = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("invoice") + fileName, fileName, entity.getContent());
					} else {
						logger.error("\u6587\u4ef6\u7c7b\u578b\u9519\u8bef\u53d6\u6d88\u4e0a\u4f20:" + fileUrl);
						return null;
					}

				} else if(HttpStatus.SC_MOVED_TEMPORARILY == statusCode) {
					// 302 redirect
					Header header = response.getFirstHeader("location");
					String newUrl = header.getValue();
					logger.info("\u91cd\u5b9a\u5411:" + newUrl);
					// The redirected url is handled by the recursive call, which stores its own
					// cache row. The row saved below maps the original url to the same path so
					// later lookups on it also hit.
					tempSavePath = downLoadAndUpload(newUrl, fileName, proxy);
					if(!StringUtils.isEmpty(tempSavePath)){
						// remember the download for the original url
						DynamicObject downResult = BusinessDataServiceHelper.newDynamicObject("rim_download_file");
						downResult.set("fileid", fileId);
						downResult.set("http_url", fileUrl);
						downResult.set("file_url", tempSavePath);
						downResult.set("create_time", new Date());
						SaveServiceHelper.save(new DynamicObject[]{downResult});
					}
					// Returns before the save block after the finally clause; otherwise the
					// original url would be recorded twice.
					return tempSavePath;
				} else {
					// The whole response object is serialized into the log to help diagnose
					// errors.
					logger.error(String.format("\u4e0b\u8f7d\u6587\u4ef6\u5931\u8d25[%s]%s:%s", statusCode, fileUrl, JSON.toJSONString(response)));
				}
				logger.info(String.format("\u4e0b\u8f7d\u6587\u4ef6\u8017\u65f6[%s]%s", System.currentTimeMillis() - start, fileUrl));
			} catch (IOException e) {
				logger.error("\u4e0b\u8f7d\u6587\u4ef6\u5931\u8d25" + fileUrl, e);
			} finally {
				if (response != null) {
					try {
						response.close();
					} catch (IOException e) {
					}
				}
				try {
					get.abort();
					get.releaseConnection();
				} catch (Exception e) {
				}
			}
			// Runs only on a successful 200 upload, because the other paths either return early or
			// leave tempSavePath empty.
			if(!StringUtils.isEmpty(tempSavePath)){
				// remember the download for the original url
				DynamicObject downResult = BusinessDataServiceHelper.newDynamicObject("rim_download_file");
				downResult.set("fileid", fileId);
				downResult.set("http_url", fileUrl);
				downResult.set("file_url", tempSavePath);
				downResult.set("create_time", new Date());
				SaveServiceHelper.save(new DynamicObject[]{downResult});
			}
			return tempSavePath;
		} else {
			return fileUrl;
		}
	}

	/**
	 * Rewrites the url with the "url_replace" config, an object or an array of objects
	 * with "replaceTo" and "beReplaced" (a string or an array of strings)
	 * @param fileUrl
	 * @return
	 */
	private static String replaceUrl(String fileUrl){
		// The config can be one object or an array of objects. Array entries are applied in order,
		// and each one works on the output of the one before it.
		String urlReplace = RimConfigUtils.getConfig("url_replace");
		if(StringUtils.isNotEmpty(urlReplace)){
			try {
				// Parses once to tell whether the config is an array or an object, then parses
				// again with the matching type.
				Object obj = JSONObject.parse(urlReplace);
				if(obj instanceof List){
					JSONArray array = JSONArray.parseArray(urlReplace);
					for (int i = 0; i < array.size(); i++) {
						fileUrl = replaceUrl(fileUrl, array.getJSONObject(i));
					}
				} else {
					fileUrl = replaceUrl(fileUrl, JSONObject.parseObject(urlReplace));
				}
			} catch (Exception e) {
				logger.error("\u66ff\u6362url\u9519\u8bef{}:{}", urlReplace, fileUrl);
			}
		}
		return fileUrl;
	}

	/**
	 * Replaces every occurrence of each "beReplaced" string with "replaceTo". For example,
	 * beReplaced "old" and replaceTo "new" turn "x/old/y" into "x/new/y". A missing replaceTo
	 * makes String.replace throw; the error is logged and the url comes back as replaced so far.
	 */
	private static String replaceUrl(String fileUrl, JSONObject config){
		try {
			String replaceTo = config.getString("replaceTo");
			Object beReplaced = config.get("beReplaced");
			if(beReplaced instanceof List){
				JSONArray array = config.getJSONArray("beReplaced");
				for (int i = 0; i < array.size(); i++) {
					fileUrl = fileUrl.replace(array.getString(i), replaceTo);
				}
			} else if(beReplaced != null){
				fileUrl = fileUrl.replace(beReplaced.toString(), replaceTo);
			}
		} catch (Exception e) {
			logger.error("\u66ff\u6362url\u9519\u8bef{}:{}", config, fileUrl);
		}
		return fileUrl;
	}

	/**
	 * Reads the file suffix from the Content-Disposition header
	 * @param response
	 * @return
	 */
	private static String getSuffixFromDisposition(CloseableHttpResponse response) {
		Header[] headers = response.getHeaders("Content-Disposition");
		if(headers == null){
			headers = response.getHeaders("content-disposition");
		}
		if(headers != null){
			for (Header header : headers) {
				// Quotes are removed first so quoted and unquoted filename values are parsed the
				// same way.
				String value = header.getValue().replace("\"", "");
				logger.info("getSuffixFromDisposition headervalue:{}", value);
				int nameIndex = value.indexOf("filename");
				// Requires "filename" after position 0, so a value that starts with it is skipped.
				// For example, attachment; filename="inv.pdf" yields "pdf".
				if(nameIndex > 0 && value.length() > 10){
					String fileName = value.substring(nameIndex + 10, value.length());
					fileName = fileName.replace(";", "");
					if(fileName.lastIndexOf('.') > 0){
						// Returns the text after the last dot, so a name such as "a.b.pdf" yields
						// "pdf". If no header produces a dot, the result is null and the caller
						// falls back to Content-Type.
						return fileName.substring(fileName.lastIndexOf('.') + 1);
					}
				}
			}
		}
		return null;
	}

	private static String getSuffixFromContentType(CloseableHttpResponse response) {
		Header[] headers = response.getHeaders("Content-Type");
		if(headers != null){
			for (Header header : headers) {
				// Checks are tried in order: pdf, then any octet-stream type, which is treated as
				// ofd, then png, gif and any other image as jpg. A header that matches none is
				// skipped, and null is returned if none match.
				if(header.getValue().indexOf("pdf") > 0){
					return "pdf";
				} else if(header.getValue().indexOf("octet") > 0){
					return "ofd";
				} else if (header.getValue().indexOf("image/png") >= 0){
					return "png";
				} else if (header.getValue().indexOf("image/gif") >= 0){
					return "gif";
				} else if (header.getValue().indexOf("image") >= 0){
					return "jpg";
				}
			}
		}
		return null;
	}

	/**
	 * Copies the stream into a byte buffer so it can be read more than once
	 * @param input
	 * @return
	 */
	public static ByteArrayOutputStream cloneInputStream(InputStream input) {
		// Reads the input to its end into memory so the bytes can be read again through new
		// streams. The input is not closed, and null is returned on an IOException.
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = input.read(buffer)) > -1) {
				baos.write(buffer, 0, len);
			}
			baos.flush();
			return baos;
		} catch (IOException e) {
			logger.error("\u83b7\u53d6\u5f00\u7968\u4eba\u5f02\u5e38:"+e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Building through URIBuilder rejects malformed urls before any request is made.
	 */
	private static HttpGet getHttpGet(String url) {
		URIBuilder bulider = null;
		HttpGet httpGet = null;
		try {
			bulider = new URIBuilder(url);

			httpGet = new HttpGet(bulider.build());
		} catch (URISyntaxException e) {
			// Turns the checked syntax error into the module's MsgException with code "0009".
			throw new MsgException(e,"0009","url\u9519\u8bef:"+url);
		}
		return httpGet;
	}

	/**
	 * Compares ignoring case, so "Book.XLSX" counts as Excel.
	 */
	public static boolean isExcel(String fileName){
		return checkFileType(fileName, "xls", "xlsx");
	}

	/**
	 * Checks whether the file has one of the given types
	 * @param fileName file name
	 * @param types accepted suffixes, compared ignoring case
	 * @return true when the suffix matches one of the types
	 */
	public static boolean checkFileType(String fileName, String... types){
		// A null name, or null or empty types, gives false instead of matching nothing.
		if(fileName == null || types == null || types.length < 1)	return false;
		String fileType = getFileType(fileName);
		// Names with no suffix never match, even if an empty string is among the types.
		if("".equals(fileType))	return false;
		for (String str : types) {
			if(fileType.equalsIgnoreCase(str))
				return true;
		}
		return false;
	}

	/**
	 * Returns the suffix after the last dot, or an empty string
	 * @param fileName
	 * @return
	 */
	public static String getFileType(String fileName){
		// Only a dot after the first character counts: ".pdf" and "abc" give "", "a." gives "",
		// and "a.b.pdf" gives "pdf".
		if(fileName == null)	return "";
		int index = fileName.lastIndexOf('.');
		int length = fileName.length();
		if(index > 0 && (length - index) >= 1){
			String type = fileName.substring(index + 1, length);
			return type;
		}
		return "";
	}

	/**
	 * Looks up the stored path for a file id in the base database. If several rows match, the last
	 * one read wins; with no rows, "" is returned.
	 */
	public static String getRealPath(String fileId) {
		if(StringUtils.isEmpty(fileId)) {
			return "";
		}
		String sql= "select fpath from t_bas_filepathmapping where FFILEID = ? ";
		String path = (String)DB.query(DBRoute.base, sql, new String[]{fileId}, new ResultSetHandler<String>() {
			@Override
			public String handle(ResultSet rs) throws Exception {
				String path = "";
				while (rs.next()) {
					path = rs.getString("fpath");
				}
				return path;
			}
		});
		return path;
	}

	/**
	 * Reads the file type and content from an http address or from the attachment file service
	 * @param fileUrl http address or attachment file path
	 * @return pair of file type and content, or null when not found
	 */
	public static Pair<String,byte[]> getFileContent(String fileUrl){
		if(StringUtils.isEmpty(fileUrl)) {
			return null;
		}
		// Values not starting with "http" are treated as attachment file service paths and read
		// directly, with no url rewriting.
		if(fileUrl.indexOf("http") != 0){
			FileService service = FileServiceFactory.getAttachmentFileService();
			if(!service.exists(fileUrl)) {
				logger.info("\u6587\u4ef6\u4e0d\u5b58\u5728:"+fileUrl);
				return null;
			}
			String fileType=getFileType(fileUrl);
			// When the stored name has no suffix, the type comes from the mapped real path for
			// that file id.
			if(StringUtils.isEmpty(fileType)) {
				String path=getRealPath(fileUrl);
				fileType=getFileType(path);
			}
			// The input stream from the file service is read fully here but not closed by getByte.
			return Pair.of(fileType,getByte(service.getInputStream(fileUrl)));
		}
		AwsFpyService service = AwsFpyService.newInstance();
		HttpClient client = HttpUtil.getConnection(service.getProxy(), false);
		HttpGet get =  getHttpGet(replaceUrl(fileUrl));
		CloseableHttpResponse response = null;
		try {
			long start = System.currentTimeMillis();
			response = (CloseableHttpResponse) client.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			if(HttpStatus.SC_OK == statusCode){
				String fileType = "";
				fileType = getSuffixFromDisposition(response);
				if (StringUtils.isEmpty(fileType)) {
					fileType = getSuffixFromContentType(response);
				}
				HttpEntity entity = response.getEntity();
				// The body is read fully before the finally block closes the response, so the
				// returned bytes do not depend on the connection.
				return Pair.of(fileType, getByte(entity.getContent()));
			} else if(HttpStatus.SC_MOVED_TEMPORARILY == statusCode) {
				// 302 redirect
				Header header = response.getFirstHeader("location");
				String newUrl = header.getValue();
				logger.info("\u91cd\u5b9a\u5411:" + newUrl);
				// Follows the redirect recursively; the new url again passes through replaceUrl.
				return getFileContent(newUrl);
			} else {
				logger.error(String.format("\u4e0b\u8f7d\u6587\u4ef6\u5931\u8d25[%s]%s:%s", statusCode, fileUrl, JSON.toJSONString(response)));
			}
			logger.info(String.format("\u4e0b\u8f7d\u6587\u4ef6\u8017\u65f6[%s]%s", System.currentTimeMillis() - start, fileUrl));
		} catch (IOException e) {
			logger.error("\u4e0b\u8f7d\u6587\u4ef6\u5931\u8d25" + fileUrl, e);
		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
				}
			}
			try {
				get.abort();
				get.releaseConnection();
			} catch (Exception e) {}
		}
		// Reached on non-200/302 statuses and on IOExceptions; callers must handle null.
		return null;
	}

	public static byte[] getAttachmentByte(String savePath) {
		FileService service = FileServiceFactory.getAttachmentFileService();
		// try-with-resources closes the file service stream after getByte has read it.
		try (InputStream bos = service.getInputStream(savePath)) {
			return getByte(bos);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Reads until end of stream in 1 KB chunks. The input is left open for the caller to close,
	 * and null is returned on an IOException.
	 */
	public static byte[] getByte(InputStream inputStream){
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = inputStream.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			return bos.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Reads the whole stream and encodes it as a Base64 string
	 * @param inputFile
	 * @return
	 * @throws Exception
	 */
	public static String encodeBase64File(InputStream inputFile) throws Exception {
		// A null stream gives null. Read errors are not caught but thrown to the caller, and the
		// stream is not closed here.
		if(inputFile == null){
			return null;
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n = 0;
		while (-1 != (n = inputFile.read(buffer))) {
			output.write(buffer, 0, n);
		}
		// The output is a single line of standard Base64 with no line breaks.
		String retStr = Base64.encodeBase64String(output.toByteArray());
		return retStr;
	}
}
