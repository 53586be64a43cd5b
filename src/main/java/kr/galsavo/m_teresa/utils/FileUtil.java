/*
 * Static helpers for the app's local file storage: byte-for-byte copying and moving through 1 KB
 * buffers, deleting single files or whole trees, path and extension string handling, and two-way
 * mapping between a fixed set of MIME types and extensions. Downloaded documents go under
 * MyKey.ROOT_PATH in a directory per day and per docset. getAbsolutePathFromRemoteDocument joins
 * that directory with a name built from the document's JSON and rejects any name that resolves
 * outside it. getHashString gives a lowercase hex SHA-1 of a file's contents, using the shared
 * hexDigit table.
 */
package kr.galsavo.m_teresa.utils;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import kr.galsavo.m_teresa.common.MyKey;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class FileUtil {

	
	/**
	 * 파일복사 
	 * @param origin 복사하려는 파일
	 * @param target 결과 파일
	 * @return 복사 성공여부
	 * @throws Exception
	 */
	public static boolean fileCopy(String origin, String target) throws Exception {
		return fileCopy(new File(origin), new File(target));
	}
	/**
	 * Streams origin into target, which FileOutputStream creates or truncates. Open, read and
	 * write IOExceptions propagate to the caller, while errors on close are swallowed so both
	 * streams still get closed; the method either returns true or throws.
	 */
	public static boolean fileCopy(File origin, File target) throws Exception {
		InputStream in = null;
		OutputStream out = null;
		try {
		    in = new FileInputStream(origin);
		    out = new FileOutputStream(target);

		    // Transfer bytes from in to out
		    byte[] buf = new byte[1024];
		    int len;
		    // The loop ends when read returns -1 at end of file, and each write uses only the len
		    // bytes actually read, so the last partial buffer is not padded.
		    while ((len = in.read(buf)) > 0) {
		        out.write(buf, 0, len);
		    }
		    return true;
		} finally {
		    if (in != null) {
		        try {
					in.close();
				} catch (IOException e) {
				}
		    }
		    if (out != null) {
		        try {
					out.close();
				} catch (IOException e) {
				}
		    }
		}
	}
	/**
	 * Same copy as above, but from a stream the caller supplies; the finally block closes that
	 * stream too, so the caller must not reuse it afterwards.
	 */
	public static boolean fileCopy(InputStream in, File target) throws Exception {
		OutputStream out = null;
		byte[] buf = new byte[1024];
		try {
		    out = new FileOutputStream(target);

		    // Transfer bytes from in to out
		    int len;
		    while ((len = in.read(buf)) > 0) {
		        out.write(buf, 0, len);
		    }
		    return true;
		} finally {
		    if (in != null) {
		        try {
					in.close();
				} catch (IOException e) {
				}
		    }
		    if (out != null) {
		        try {
					out.close();
				} catch (IOException e) {
				}
		    }
		}
	}

	/**
	 * 절대경로로 부터 파일 이름만 얻어옴. 문자열 검색을 수행함. <br><br>
	 * 예)<br>
	 * <strong>입력 : </strong>/example/say_hello.jpg<br>
	 * <strong>결과 : </strong>say_hello.jpg
	 * @param absoluteFile
	 * @return
	 */
	public static String getFileNameByFilePath(String absoluteFile) {
		// With no separator, lastIndexOf returns -1 and +1 gives 0, so "photo.jpg" is returned
		// whole; a path ending in a separator yields an empty string.
		return absoluteFile.substring(absoluteFile.lastIndexOf(File.separator) + 1, absoluteFile.length());
	}

	/**
	 * 매개 변수로 넘어온 디렉토리, 하위 디렉토리 까지 생성함.<br><br>
	 * 예)<br>
	 * path가 demo/test/simpleTest 인 경우 demo, demo/test, demo/test/simpleTest 를 모두 생성함. 
	 * @param path 생성할 디렉토리 경로
	 */
	public static void makeDir(String path) {
		File file = new File(path);
		// Missing parent directories are created as well; an existing path, even a plain file, is
		// left as it is.
		if (!file.exists()) {
			file.mkdirs();
		}
	}
	
	public static boolean fileMove(String origin, String target) throws Exception {
		return fileMove(new File(origin), new File(target));
	}
	/**
	 * Done as a copy followed by deleting the source rather than a rename. If the copy throws, the
	 * exception leaves before the delete, so the source is kept.
	 */
	public static boolean fileMove(File origin, File target) throws Exception {
		InputStream in = null;
		OutputStream out = null;
		boolean isSuccess;
		try {
		    in = new FileInputStream(origin);
		    out = new FileOutputStream(target);

		    // Transfer bytes from in to out
		    byte[] buf = new byte[1024];
		    int len;
		    while ((len = in.read(buf)) > 0) {
		        out.write(buf, 0, len);
		    }
		    
			isSuccess = true;
		} finally {
		    if (in != null) {
		        try {
					in.close();
				} catch (IOException e) {
				}
		    }
		    if (out != null) {
		        try {
					out.close();
				} catch (IOException e) {
				}
		    }
		}
		// 스트림을 닫은 뒤 원본 삭제
		origin.delete();
		return isSuccess;
	}
	
	public static boolean fileDelete(File file) throws Exception {
		return file.delete();
	}
	public static boolean fileDelete(String filePath) throws Exception {
		File file = new File(filePath);
		return file.delete();
	}
	
	public static String extName(String fileName) throws Exception {
		// Returns the text after the last dot, without the dot; a name with no dot gives -1 + 1 =
		// 0, so "readme" comes back whole.
		return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
	}
	@SuppressLint("SimpleDateFormat")
	public static String newFileNameByDate(String ext) {
		Calendar cal = Calendar.getInstance();
		// Fourteen digits from year down to second in the default time zone, then "." and ext; two
		// calls within the same second with the same ext give the same name.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		return df.format(cal.getTime()) + "." + ext;
	}

	/**
	 * 특정 상위 폴더의 자식폴더 제외한 하위 자식 파일들만 모두 삭제 
	 * @param strDirPath 상위 폴더 경로
	 */
	public static void removeAllFiles(String strDirPath) {
		File tmpDir = new File(strDirPath);
		if (tmpDir != null && tmpDir.exists()) {
			// Only direct children that are not directories are deleted; subdirectories and
			// everything inside them are left in place.
			File[] tmpFiles = tmpDir.listFiles();
			if (tmpFiles != null) {
				for (int i = 0; i < tmpFiles.length; i++) {
					File tmpFile = new File(strDirPath + "/" + tmpFiles[i].getName());
					if (tmpFile.isDirectory() == false) {
						tmpFile.delete();
					}
				}
			}
		}
	}

	/**
	 * 특정 폴더와 그 하위 폴더 및 자식까지 모두 삭제
	 * @param file
	 * @return
	 */
	public static boolean removeAllFiles(File file) {

		// listFiles returns null for a non-directory or on an I/O error; the empty-array fallback
		// then means only file itself gets deleted.
		File[] childFileList = file.listFiles();
		boolean deleted = true;

		for(File childFile : childFileList != null ? childFileList : new File[0]) {

			// 디렉토리면 재귀적으로 삭제, 파일이면 바로 삭제
			if(childFile.isDirectory()) {
				if(!removeAllFiles(childFile)) deleted = false;

			} else {
				if(!childFile.delete()) {
					deleted = false;
				}
			}
		}

		// The returned flag covers only the children; whether this final delete succeeds does not
		// change the result.
		file.delete();

		return deleted;

	}

	public static boolean hasFile(String absolute) {
		File file = new File(absolute);
		Log.d("FileUtil", "===" + absolute + " : " + file.exists());
		return file.exists();
	}
	/**
	 * 문서 파일이 저장될 디렉토리 경로 얻어옴<br><br>
	 * 예) ROOT_PATH/docset/20140311/S0000111
	 * @param docset_key_local
	 * @return 문서 파일 다운로드 경로
	 */
	public static File getDirectoryFromRemoteDocument(long docset_key_local)
	{
		// Builds ROOT_PATH/docset/<today as yyyyMMdd>/S plus the key zero-padded to seven digits,
		// so key 111 gives S0000111. Because the date part is today's, the same key maps to a
		// different directory on another day.
		File targetDir = new File(
						MyKey.ROOT_PATH, 
						"/docset/" + 
						DateUtil.getToday_yyyyMMdd() + 
						"/S" + String.format("%07d", docset_key_local)
					);
		targetDir.mkdirs();
		return targetDir;
	}
	
	/**
	 * mime타입으로부터 확장자 붙임
	 * @param mime_type
	 * @return
	 */
	public static String getExtensionFromMime(String mime_type)
	{
		// Both jpeg spellings map to .jpg; null or unknown types give an empty string, so the
		// built file name then has no extension.
		if ( "text/xml".equals(mime_type) || "application/fdaxml".equals(mime_type))
		{
			return ".xml";
		}
		else if ( "image/jpeg".equals(mime_type) || "image/jpg".equals(mime_type))
		{
			return ".jpg";
		}
		else if ( "image/png".equals(mime_type))
		{
			return ".png";
		}
		else if ( "audio/3gp".equals(mime_type))
		{
			return ".3gp";
		}
		else if ( "audio/wav".equals(mime_type))
		{
			return ".wav";
		}
		else if ( "text/plain".equals(mime_type))
		{
			return ".txt";
		}
		else if ( "application/dicom".equals(mime_type))
		{
			return ".dcm";
		}
		return "";
	}

	public static String getMimeTypeFromExtension(String extension)
	{
		// Expects the extension with its leading dot, as getExtensionFromFilePath returns it.
		// Since application/fdaxml is never produced here, a round trip from that type ends at
		// text/xml.
		if ( ".xml".equals(extension))
		{
			return "text/xml";
		}
		else if ( ".jpeg".equals(extension) || ".jpg".equals(extension))
		{
			return "image/jpeg";
		}
		else if ( ".png".equals(extension))
		{
			return "image/png";
		}
		else if ( ".3gp".equals(extension))
		{
			return "audio/3gp";
		}
		else if ( ".wav".equals(extension))
		{
			return "audio/wav";
		}
		else if ( ".txt".equals(extension))
		{
			return "text/plain";
		}
		else if ( ".dcm".equals(extension))
		{
			return "application/dicom";
		}
		return "";
	}
	
	/**
	 * 파일 경로로 부터 확장자 얻어옴
	 * @param path
	 * @return 파일 확장자
	 */
	public static String getExtensionFromFilePath(String path)
	{
		// Unlike extName, the result keeps the dot, and a dot inside a directory name counts too:
		// "a.b/c" gives ".b/c".
		if (path.contains("."))
			return path.substring(path.lastIndexOf("."));
		return "";
	}
	
	/**
	 * 문서 복제 할때 사용하는 함수
	 * 
	 * 원본 문서 json 정보를 가져와서 로컬에 저장할 파일 확장자를 뽑아낸다
	 * 
	 * 확장자가 붙은 파일 이름을 얻어옴
	 * 
	 * @param remoteDocument
	 *            : 원본 문서 json 파일
	 * @return
	 */
	public static String getFileNameFromRemoteDocument(
			JSONObject remoteDocument ) {
		try {

			// getString throws JSONException when either key is missing; the trace is then printed
			// and null returned.
			String document_uid = remoteDocument
					.getString("document_uid");
			String mime_type = remoteDocument.getString("mime_type");
			
			return document_uid + getExtensionFromMime(mime_type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 문서 파일 경로를 반환함.
	 * 루트 디렉토리 경로는 삭제됨.
	 * @param attachment
	 * @return 루트 디렉토리 제외한 문서 파일 경로
	 */
	public static String getLocationPath(File attachment)
	{
		// replace removes every occurrence of ROOT_PATH in the path, not only a leading one, and
		// the separator that followed the root stays at the front.
		return attachment.getAbsolutePath().replace(MyKey.ROOT_PATH, "");
	}
	
	public static File getAbsolutePathFromRemoteDocument( JSONObject remoteDocument, long local_docset_key)
	{
		// This name is null when the JSON lacks document_uid or mime_type, and new File(File,
		// String) then throws NullPointerException.
		String documentFileName = getFileNameFromRemoteDocument(remoteDocument) ;		
		File documentDirectory = getDirectoryFromRemoteDocument(local_docset_key);
		
		File attachment = new File(documentDirectory, documentFileName);
		// Rejects a document_uid holding path parts such as "../" that would place the file
		// outside the docset directory.
		if (!isInsideDirectory(documentDirectory, attachment)) {
			throw new IllegalArgumentException("Invalid document file name: " + documentFileName);
		}
		
		return attachment;
	}

	private static boolean isInsideDirectory(File directory, File file) {
		try {
			String base = directory.getCanonicalPath();
			String target = file.getCanonicalPath();
			// Canonical paths resolve ".." and symbolic links. Appending a separator to base keeps
			// a sibling such as S0000111x from matching S0000111. Any IOException counts as
			// outside.
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public static final char[] hexDigit = {
	    '0', '1', '2', '3', 
	    '4', '5', '6', '7', 
	    '8', '9', 'a', 'b', 
	    'c', 'd', 'e', 'f'
	 };
	 /**
	  * Maps the whole file read-only and digests it in a single update, closing the stream before
	  * the hex conversion. Every exception is printed and turns into an empty string, so the
	  * caller sees only "" for a missing file or any failure.
	  */
	 public static String getHashString(File file) {
		    try {
		        FileInputStream fis = new FileInputStream(file);
		        byte[] hash;
		        try {
		        FileChannel channel = fis.getChannel();
		        MappedByteBuffer buf = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
		        MessageDigest crypt = MessageDigest.getInstance("SHA-1");  
		        crypt.update(buf);
		        hash =  crypt.digest();
		        } finally {
		            fis.close();
		        }

		        StringBuffer sb = new StringBuffer();
		        for (int j = 0; j < hash.length; j++) {
		            // Each byte becomes two hex characters, high nibble first; & 0x0f drops the
		            // sign bits the shift carries in from a negative byte, so (byte)0xAB gives
		            // "ab". A 20-byte SHA-1 digest yields 40 characters.
		            sb.append(hexDigit[(hash[j] >> 4) & 0x0f]);
		            sb.append(hexDigit[hash[j] & 0x0f]);
		        }
		        return sb.toString();
		    } catch (FileNotFoundException e) {
		        e.printStackTrace();
		    } catch (IOException e) {
		        e.printStackTrace();
		    } catch (NoSuchAlgorithmException e) {
		        e.printStackTrace();
		    }
		    return "";
		}
	 
	 /**
	  * Deletes children depth-first before the directory itself, since a non-empty directory
	  * cannot be removed; the result is that of this final delete only.
	  */
	 public static boolean deleteDirectoryAndFiles(File fileOrDirectory) {
		    if (fileOrDirectory.isDirectory())
		        for (File child : fileOrDirectory.listFiles())
		            deleteDirectoryAndFiles(child);
	
		    return fileOrDirectory.delete();
		}
}
