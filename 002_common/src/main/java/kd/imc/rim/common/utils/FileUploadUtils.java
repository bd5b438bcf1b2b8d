/*
 * Wraps the platform's attachment file service to store files from Base64 text or a stream, delete
 * them, move them by copy-then-delete, hash them from the attachment store or the temp file cache,
 * and build dated storage directories. The upload and move paths catch exceptions and log them:
 * uploads return null and a failed move leaves the old file. Both uploads reduce the given file
 * name to its last path segment, and uploadBase64 first replaces any existing file at the target
 * path.
 */
package kd.imc.rim.common.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FileUploadUtils {
	private static final Log logger = LogFactory.getLog(FileUploadUtils.class);

	public static String uploadBase64(String storePath, String fileName, String base64) {
		// 取得文件的名称。
		fileName = fileName.replaceAll("\\\\", "/");
		int index = fileName.lastIndexOf('/');
		if (index != -1) {
			fileName = fileName.substring(index + 1);
		}

		InputStream stream = null;
		try {
			// 服务端的路径
			Map<String, String> arg = new HashMap<String, String>();
			arg.put("url", storePath);
			arg.put("fileName", fileName);

			// 获取AttachmentFileService的实例
			FileService fileService = FileServiceFactory.getAttachmentFileService();

			// Invalid Base64 throws IllegalArgumentException, which the catch below logs before
			// returning null.
			byte[] bytes1 = Base64.getDecoder().decode(base64);
			stream = new ByteArrayInputStream(bytes1);

			FileItem fileItem = new FileItem(fileName, storePath, stream);

			// Removing an existing file first makes the upload replace whatever was stored at
			// storePath.
			if(fileService.exists(storePath)){
				logger.info("delete-file-uploadBase64:{}",storePath);
				fileService.delete(storePath);
			}
			// Returns the service's upload result; the finally block closes the byte stream on
			// every path.
			return fileService.upload(fileItem);
		} catch (Exception e) {
			logger.error("上传文件失败：" + storePath, e);
			return null;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Does not delete an existing file and does not close in, so the caller owns the stream.
	 */
	public static String upload(String storePath, String fileName, InputStream in) {
		// 取得文件的名称。
		fileName = fileName.replaceAll("\\\\", "/");
		int index = fileName.lastIndexOf('/');
		if (index != -1) {
			fileName = fileName.substring(index + 1);
		}

		try {
			// 服务端的路径
			Map<String, String> arg = new HashMap<String, String>();
			arg.put("url", storePath);
			arg.put("fileName", fileName);

			// 获取AttachmentFileService的实例
			FileService fileService = FileServiceFactory.getAttachmentFileService();
			FileItem fileItem = new FileItem(fileName, storePath, in);
			String result = fileService.upload(fileItem);
			logger.info("上传成功:"+result);
			return result;
		} catch (Exception e) {
			logger.error("上传文件失败：" + storePath, e);
			return null;
		}
	}


	public static void delete(String fileFullName) {
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		if(fileService.exists(fileFullName)){
			logger.info("delete-file-delete:{}",fileFullName);
			fileService.delete(fileFullName);
		}
	}

	public static String getSHA256FromCache(String url) {
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Returns null when the URL is not in the temp file cache, so the hash is computed only
        // for cached files.
        if (tempFileCache.exists(url)) {
            String fileHash = FileUtils.getSHA256(tempFileCache.getInputStream(url));
            return fileHash;
        }
        return null;
    }

	public static String getSHA256FromAttach(String url) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        // No existence check is made here; behaviour for a missing file depends on the file
        // service.
        String fileHash = FileUtils.getSHA256(service.getInputStream(url));
        return fileHash;
    }

    public static void moveToNewPath(String oldFileFullName, String newFileFullName) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        // try-with-resources closes the source stream before the old file is deleted below.
        try(InputStream fileInputStream = service.getInputStream(oldFileFullName)){
            String fileName = newFileFullName.substring(newFileFullName.lastIndexOf('/') + 1, newFileFullName.length());
            // A null upload result or any exception returns early, so the old file is kept and is
            // never lost before the copy exists.
            if (upload(newFileFullName, fileName, fileInputStream) == null) {
                return;
            }
        } catch (Exception e) {
            logger.error("移动文件失败：" + oldFileFullName, e);
            return;
        }
		if(service.exists(oldFileFullName)){
			logger.info("delete-file-moveToNewPath:{}",oldFileFullName);
			service.delete(oldFileFullName);
		}
    }

	/**
	 * 根据类型获取文件目录
	 * @param type
	 * @return
	 */
	public static String getInvoiceDir(String type){
	    // Example: type "pdf" gives "/rim/pdf/<today as yyyyMMdd>/", with a trailing slash so a
	    // file name can be appended directly.
	    return "/rim/" + type + "/" + DateUtils.format(new Date(), "yyyyMMdd") + '/';
    }

}
