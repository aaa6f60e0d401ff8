/*
 * Finds an Android build's symbol files, the ProGuard mapping.txt and native .so libraries, and
 * posts them as multipart form data to the address from InjectManager.getUploadUrl.
 * executeUploadTask reads a Gradle build layout and executeAntUploadTask reads an Ant project
 * layout. Each uploads the mapping with crash_type 1. It then checks for libIxnodor.so plus at
 * least one other .so, zips the other libraries into local.zip inside an emptied ixnodor
 * directory, and uploads that with crash_type 2. The Ant path must first pass a config check and
 * read versionName from the manifest into a static field. Failures are printed rather than thrown.
 */
package com.ixnodor.agent.app;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class UploadSymbolFileManager {
	private static final String TAG = "[IXNODOR] ";

	private void print(String msg) {
		System.out.println(TAG + msg);
	}

	/**
	 * Marks the start of each multipart part as "--" + BOUNDARY, and the end of the body with a
	 * further "--". It must match the boundary named in the Content-Type header that upload sets.
	 */
	private static final String BOUNDARY = "--------7d4a6d158c9";

	/**
	 * Size in bytes of the copy buffers used by both upload and compress.
	 */
	private static final int CACHE_SIZE = 1024;

	/**
	 * Static, so it is shared by every instance. parseManifestXml writes it and
	 * executeAntUploadTask reads it straight afterwards. Null means the manifest parse failed.
	 */
	private static String versionName = null;

	/**
	 * packMode picks the subdirectory of outputs/mapping: "release" reads
	 * build/outputs/mapping/release/mapping.txt. The mapping step and the NDK step are
	 * independent, so a missing mapping does not stop the NDK upload.
	 */
	public static void executeUploadTask(String packMode, String appVersion, String buildPath) {
		UploadSymbolFileManager upload = new UploadSymbolFileManager();

		// Runs before any search, so a local.zip left by an earlier run is removed before a new
		// one is written.
		String cwDir = upload.createIxnodorDir(buildPath);

		String mappingDir = buildPath + File.separator + "outputs" + File.separator +
				"mapping" + File.separator + packMode;
		// Only the direct children of mappingDir are examined, and there is no recursive search.
		String mappingPath = upload.checkGradleMapping(mappingDir,
				"mapping.txt");
		if (mappingPath != null) {
			upload.print(
					"Proguard Mapping file : " + mappingPath);
			upload.print("Upload Proguard Symbol Table file : "
					+ mappingPath);
			upload.print("Uploading ... ");

			HashMap<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("app_key", InjectManager.getAppKey());
			paramsMap.put("os", "android");
			paramsMap.put("app_version", appVersion);
			paramsMap.put("crash_type", "1");

			HashMap<String, String> filesMap = new HashMap<String, String>();
			filesMap.put("file", mappingPath);

			// The result is either the server's response text or the text of an exception. It is
			// printed either way, and nothing is retried.
			String result = upload.upload(InjectManager.getUploadUrl(), paramsMap, filesMap,
					"text/plain");

			upload.print("Mapping upload response : " + result);
		}

		String soDir = buildPath + File.separator + "intermediates" + File.separator +
				"transforms" + File.separator + "mergeJniLibs";
		// Returns the first directory named "lib" under mergeJniLibs. It is returned only if
		// libIxnodor.so is somewhere under it and at least one other .so file is too.
		String ndkDir = upload.checkGradleNDK(soDir, "lib",
				"libIxnodor.so", ".so");
		if (ndkDir != null) {
			String outNDKPath = cwDir + File.separator + "local.zip";
			upload.print(
					"Compress NDK Symbol Table files to " + outNDKPath);
			// Zip entries are rooted at "local". libIxnodor.so itself is left out, so only the
			// app's own libraries are sent.
			boolean compressed = upload.compressDir(
					outNDKPath, ndkDir,
					"local",
					"libIxnodor.so",
					".so");

			// compressDir returns false on any stream error, so a partly written zip is never
			// sent.
			if (compressed) {
				upload.print("Uploading ... ");

				HashMap<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("app_key", InjectManager.getAppKey());
				paramsMap.put("os", "android");
				paramsMap.put("app_version", appVersion);
				paramsMap.put("crash_type", "2");

				HashMap<String, String> filesMap = new HashMap<String, String>();
				filesMap.put("file", outNDKPath);

				String result = upload.upload(InjectManager.getUploadUrl(), paramsMap, filesMap,
						"application/x-zip-compressed");
				upload.print("NDK upload response : " + result);
			}
		} else {
			upload.print("There is no NDK Symbol Table file to upload.");
		}
	}

	/**
	 * The whole body sits in one try block, so any exception is printed and ends the run at that
	 * point.
	 */
	public static void executeAntUploadTask(String rootPath) {
		UploadSymbolFileManager upload = new UploadSymbolFileManager();

		try {
			// Drops one trailing separator so that the paths built below do not contain a doubled
			// separator.
			if (rootPath.endsWith(File.separator)) {
				rootPath = rootPath.substring(0, rootPath.length() - 1);
			}

			// Must come first, because checkAntConfig is what calls InjectManager.parseAntXml
			// before the app key and upload URL are read below.
			boolean isUpload = upload.checkAntConfig(rootPath);
			if (!isUpload) {
				return;
			}

			String manifestPath = rootPath + File.separator + "AndroidManifest.xml";
			File mf = new File(manifestPath);
			if (!mf.exists()) {
				upload.print("Could not find AndroidManifest.xml file.");
				return;
			}

			// The check that follows depends on this call resetting the static versionName to null
			// whenever parsing fails.
			upload.parseManifestXml(manifestPath);

			if (versionName == null) {
				upload.print("App Version name resolution failed.");
				return;
			}

			String mappingPath = rootPath + File.separator + "proguard"
					+ File.separator + "mapping.txt";
			File fm = new File(mappingPath);
			if (fm.exists()) {
				upload.print("Proguard Mapping file : " + mappingPath);
				upload.print("Upload Proguard Symbol Table file : "
						+ mappingPath);
				upload.print("Uploading ... ");

				HashMap<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("app_key", InjectManager.getAppKey());
				paramsMap.put("os", "android");
				paramsMap.put("app_version", versionName);
				paramsMap.put("crash_type", "1");

				HashMap<String, String> filesMap = new HashMap<String, String>();
				filesMap.put("file", mappingPath);

				String result = upload.upload(InjectManager.getUploadUrl(), paramsMap, filesMap,
						"text/plain");
				upload.print("Mapping upload response : " + result);
			}

			// Unlike the Gradle path, the whole libs directory is scanned and zipped, and no "lib"
			// subdirectory is searched for.
			String ndkPath = rootPath + File.separator + "libs";
			if (upload.checkAntNDK(ndkPath, "libIxnodor.so",
					".so")) {
				String ixnodorPath = rootPath + File.separator + "ixnodor";
				// The output directory is emptied and recreated only when there is at least one
				// library to zip.
				upload.createAntIxnodorDir(ixnodorPath);

				String outNDKPath = ixnodorPath + File.separator + "local.zip";
				upload.print(
						"Compress NDK Symbol Table files to " + outNDKPath);
				boolean compressed = upload.compressDir(
						outNDKPath, ndkPath,
						"local",
						"libIxnodor.so",
						".so");

				if (compressed) {
					upload.print("Uploading ... ");

					HashMap<String, String> paramsMap = new HashMap<String, String>();
					paramsMap.put("app_key", InjectManager.getAppKey());
					paramsMap.put("os", "android");
					paramsMap.put("app_version", versionName);
					paramsMap.put("crash_type", "2");

					HashMap<String, String> filesMap = new HashMap<String, String>();
					filesMap.put("file", outNDKPath);

					String result = upload.upload(InjectManager.getUploadUrl(), paramsMap, filesMap,
							"application/x-zip-compressed");
					upload.print("NDK upload response : " + result);
				}
			} else {
				upload.print("There is no NDK Symbol Table file to upload.");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A manual harness that posts one image file with no form fields.
	 */
	public static void main(String[] args) {
		HashMap<String, String> paramsMap = new HashMap<String, String>();

		HashMap<String, String> filesMap = new HashMap<String, String>();

		filesMap.put("file", "C:\\apk\\head.jpg");

		UploadSymbolFileManager um = new UploadSymbolFileManager();
		// The address is a setting: the first argument, else the written one.
		String url = args.length > 0 ? args[0] : "http://192.168.1.106:8810/unsafeInfo/saveUnsafeImg";
		um.upload(url, paramsMap, filesMap,
				"image/jpg");
	}

	/**
	 * @param url
	 *            上传路径
	 * @param paramsMap
	 *            请求参数
	 * @param filesMap
	 *            文件
	 * @param contentType
	 *            文件头
	 * @return String
	 */
	private String upload(String url, HashMap<String, String> paramsMap,
			HashMap<String, String> filesMap, String contentType) {
		HttpURLConnection conn = null;
		try {
			URL u = new URL(url);
			conn = (HttpURLConnection) u.openConnection();
			// Connecting may take up to 5 seconds, and reading the response up to 30 seconds.
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(30 * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			conn.setRequestMethod("POST");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("Charsert", "UTF-8");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + BOUNDARY);

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());

			StringBuffer sb = new StringBuffer();

			Iterator<Map.Entry<String, String>> keyIter = paramsMap.entrySet()
					.iterator();
			while (keyIter.hasNext()) {
				Map.Entry<String, String> entry = keyIter.next();
				String key = entry.getKey();
				String value = entry.getValue();
				// Each field part is CRLF, "--" + BOUNDARY, CRLF, the disposition header, a blank
				// line, then the value. For example, app_key with value K ends in name="app_key",
				// two CRLFs, then K. The CRLF that opens the next part is what ends this value.
				sb.append("\r\n").append("--").append(BOUNDARY).append("\r\n");
				sb.append("Content-Disposition: form-data; name=\"" + key
						+ "\"\r\n\r\n");
				sb.append(value);
			}
			// getBytes uses the platform default charset for field names and values.
			out.write(sb.toString().getBytes());

			// The closing delimiter: CRLF, "--" + BOUNDARY + "--", CRLF.
			byte[] end_data = ("\r\n--" + BOUNDARY + "--\r\n")
					.getBytes();
			Iterator<Map.Entry<String, String>> keyFileIter = filesMap.entrySet()
					.iterator();
			while (keyFileIter.hasNext()) {
				Map.Entry<String, String> entry = keyFileIter.next();
				String key = entry.getKey();
				String value = entry.getValue();

				File file = new File(value);
				String fileName = file.getName();
				StringBuffer sbFile = new StringBuffer();
				sbFile.append("\r\n").append("--").append(BOUNDARY)
						.append("\r\n");
				sbFile.append("Content-Disposition: form-data; name=\"" + key
						+ "\"; filename=\"" + fileName + "\"\r\n");
				sbFile.append("Content-Type:" + contentType + "\r\n\r\n");

				// Part headers are written before the raw file bytes, and the file is streamed in
				// CACHE_SIZE chunks.
				out.write(sbFile.toString().getBytes());

				DataInputStream is = new DataInputStream(new FileInputStream(
						file));
				int bytes = 0;
				byte[] bufferOut = new byte[CACHE_SIZE];
				while ((bytes = is.read(bufferOut)) != -1) {
					out.write(bufferOut, 0, bytes);
				}
				is.close();

				// The terminator is written and the stream is closed after this file. Every caller
				// passes exactly one "file" entry, so this completes the request body.
				out.write(end_data);
				out.flush();
				out.close();
			}

			StringBuffer sbResult = new StringBuffer();
			// getInputStream sends the request and waits for the reply. For error status codes
			// HttpURLConnection throws an IOException, which the catch below turns into returned
			// text.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Lines are rejoined with "\n", so a non-empty result always ends in a newline.
				sbResult.append(line).append("\n");
			}

			reader.close();
			reader = null;

			return sbResult.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.toString();
		}
	}

	/**
	 * Deletes depth first, children before their directory, because File.delete does not remove a
	 * non-empty directory. Delete results are ignored.
	 */
	private void deleteDir(File f) {
		if (f.exists()) {
			if (f.isDirectory()) {
				File[] files = f.listFiles();

				for (int i = 0; i < files.length; i++) {
					deleteDir(files[i]);
				}

				f.delete();
			} else if (f.isFile()) {
				f.delete();
			}
		}
	}

	/**
	 * Guarantees an empty directory at path: any existing tree is removed, then the directory is
	 * recreated.
	 */
	private void createAntIxnodorDir(String path) {
		File f = new File(path);
		if (f.exists()) {
			deleteDir(f);
			f.mkdirs();
		} else {
			f.mkdirs();
		}
	}

	/**
	 * Removes a trailing separator, then replaces the trailing "build" with "ixnodor". For
	 * example, "/p/app/build/" becomes "/p/app/ixnodor", which is recreated empty. It returns
	 * null when the path does not end in "build".
	 */
	private String createIxnodorDir(String buildDir) {
		if (buildDir.endsWith(File.separator)) {
			buildDir = buildDir.substring(0, buildDir.length() - File.separator.length());
		}

		// The "ixnodor" directory is created next to the "build" directory
		if (buildDir.endsWith("build")) {
			int length = "build".length();
			buildDir = buildDir.substring(0, buildDir.length() - length) + "ixnodor";

			File cwFile = new File(buildDir);
			if (cwFile.exists()) {
				deleteDir(cwFile);
				cwFile.mkdirs();
			} else {
				cwFile.mkdirs();
			}

			return buildDir;
		}

		return null;
	}

	/**
	 * The XPath "manifest", evaluated against the document, selects the root element. The
	 * attribute is looked up by its qualified name android:versionName. If it is absent,
	 * getNamedItem yields null and the resulting exception sets versionName to null.
	 */
	private void parseManifestXml(String path) {
		try {
			Document doc = StringUtil.getDocument(path);
			XPath xpath = XPathFactory.newInstance().newXPath();
			Node nodeKey = (Node) xpath.evaluate("manifest", doc, XPathConstants.NODE);
			NamedNodeMap nnm = nodeKey.getAttributes();

			versionName = nnm.getNamedItem("android:versionName").getTextContent();
		} catch (Exception e) {
			versionName = null;
		}
	}

	/**
	 * True only when assets/ixnodor-mobile.xml exists and the parsed config turns auto upload
	 * on. A parse exception counts as off.
	 */
	private boolean checkAntConfig(String rootPath) {
		try {
			String configPath = rootPath + File.separator + "assets"
					+ File.separator + "ixnodor-mobile.xml";

			File file = new File(configPath);
			if (!file.exists()) {
				return false;
			}

			InjectManager.parseAntXml(file.getAbsolutePath());

			boolean isUpload = InjectManager.getAutoUpload();
			if (!isUpload) {
				return false;
			}

			print("Open auto upload Symbol Table file.");
			return true;
		} catch (Exception e) {
			print("Close auto upload Symbol Table file.");
			return false;
		}
	}

	/**
	 * Returns the absolute path of the first direct child whose name matches exactly. It returns
	 * null if the directory is missing or has no such child.
	 */
	private String checkGradleMapping(String path, String fileName) {
		File mappingDir = new File(path);
		if (mappingDir.exists() && mappingDir.isDirectory()) {
			for (File f : mappingDir.listFiles()) {
				if (f.getName().equals(fileName)) {
					return f.getAbsolutePath();
				}
			}
		}

		return null;
	}

	/**
	 * True only when excludeName appears somewhere under path and at least one other file there
	 * ends with suffixName.
	 */
	private boolean checkAntNDK(String path, String excludeName, String suffixName) {
		boolean hasNdk = hasNDK(path, excludeName);

		if (hasNdk) {
			int soSize = statisticsCount(path, excludeName, suffixName);
			if (soSize > 0) {
				return true;
			}
		}

		return false;
	}

	private String checkGradleNDK(String path, String dirName, String excludeName, String suffixName) {
		File soFile = new File(path);
		if (soFile.exists() && soFile.isDirectory()) {
			// traverseFolders searches depth first and returns the first match, which follows
			// listFiles order.
			String soLibPath = traverseFolders(path, dirName);

			if (soLibPath != null) {
				print("NDK file Path : " + soLibPath);

				boolean hasNdk = hasNDK(soLibPath, excludeName);
				if (hasNdk) {
					int soSize = statisticsCount(soLibPath, excludeName, suffixName);
					if (soSize > 0) {
						return soLibPath;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns false when opening, writing or closing the streams throws, compress included, so
	 * that no partial zip is uploaded. The file is closed in every case.
	 */
	private boolean compressDir(String outFilePath, String inDirPath,
			String fileName, String excludeName, String suffixName) {
		try {
			print("Start compression.");

			OutputStream os = null;
			BufferedOutputStream bos = null;
			ZipOutputStream zos = null;

			// Opened outside the inner try, so the finally only runs once the file exists. A
			// failure to open goes straight to the outer catch.
			os = new FileOutputStream(outFilePath);
			try {
				bos = new BufferedOutputStream(os);
				zos = new ZipOutputStream(bos);

				File file = new File(inDirPath);
				compress(file, fileName, zos, excludeName, suffixName);

				// Closing the ZipOutputStream also closes bos and os beneath it, so the later
				// closes repeat that on already closed streams.
				zos.closeEntry();
				zos.close();

				bos.close();
			} finally {
				os.close();
			}

			print("Compression success.");

			return true;
		} catch (Exception ex) {
			print("Compression failure.");
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * basePath is the entry-name prefix. Directories get an entry ending in "/", the zip format's
	 * separator on every platform, and are then walked recursively. Files are filtered by the same
	 * rule as statisticsCount. A failure is left to compressDir.
	 */
	private static void compress(File parentFile, String basePath, ZipOutputStream zos,
			String excludeName, String suffixName) throws IOException {
		// A plain file passed as parentFile is handled as a list of one.
		File[] files = new File[0];
		if (parentFile.isDirectory()) {
			files = parentFile.listFiles();
		} else {
			files = new File[1];
			files[0] = parentFile;
		}
		InputStream is;
		BufferedInputStream bis;
		byte[] cache = new byte[CACHE_SIZE];
		for (File file : files) {
			if (file.isDirectory()) {
				// With basePath "local" and directory "armeabi", this writes the entry
				// "local/armeabi/", and its files become "local/armeabi/libfoo.so". Directory
				// entries are written even when they hold no matching file.
				String pathName = basePath + "/" + file.getName() + "/";
				zos.putNextEntry(new ZipEntry(pathName));
				compress(file, basePath + "/" + file.getName(), zos, excludeName, suffixName);
			} else {
				if (!file.getName().equals(excludeName) && file.getName().endsWith(suffixName)) {
					String pathName = basePath + "/" + file.getName();
					is = new FileInputStream(file);
					bis = new BufferedInputStream(is);
					try {
						zos.putNextEntry(new ZipEntry(pathName));
						int nRead = 0;
						while ((nRead = bis.read(cache, 0, CACHE_SIZE)) != -1) {
							zos.write(cache, 0, nRead);
						}
					} finally {
						bis.close();
						is.close();
					}
				}
			}
		}
	}

	/**
	 * Recursively counts files that end in suffixName and are not named excludeName. For example,
	 * libs/armeabi holding libIxnodor.so and libfoo.so counts as 1.
	 */
	private int statisticsCount(String path, String excludeName, String suffixName) {
		int size = 0;

		File file = new File(path);
		if (file.exists()) {
			if (file.isDirectory()) {
				for (File f : file.listFiles()) {
					if (f.isDirectory()) {
						size += statisticsCount(f.getAbsolutePath(), excludeName, suffixName);
					} else {
						if (!f.getName().equals(excludeName) && f.getName().endsWith(suffixName)) {
							size++;
						}
					}
				}
			} else if (file.isFile()) {
				// A path that names a single file counts as 0 or 1 under the same filter.
				if (!file.getName().equals(excludeName) && file.getName().endsWith(suffixName)) {
					size++;
				}
			}
		}

		return size;
	}

	/**
	 * Depth-first search for a file whose name equals ndkName exactly. It stops at the first hit.
	 */
	private boolean hasNDK(String path, String ndkName) {
		File file = new File(path);
		if (file.exists()) {
			if (file.isDirectory()) {
				for (File f : file.listFiles()) {
					if (f.isDirectory()) {
						boolean bl = hasNDK(f.getAbsolutePath(), ndkName);
						if (bl) {
							return true;
						}
					} else if (f.isFile()) {
						if (f.getName().equals(ndkName)) {
							return true;
						}
					}
				}
			}
		} else {
			if (file.isFile()) {
				if (file.getName().equals(ndkName)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Pre-order search: a directory's own name is checked before its contents are searched. It
	 * returns null when nothing matches or the path is missing.
	 */
	private String traverseFolders(String path, String dirName) {
		File file = new File(path);
		if (file.exists()) {
			File[] files = file.listFiles();
			if (files.length == 0) {
				return null;
			} else {
				for (File f : files) {
					if (f.isDirectory()) {
						if (f.getName().equals(dirName)) {
							return f.getAbsolutePath();
						}

						String ret = traverseFolders(f.getAbsolutePath(), dirName);
						if (ret != null) {
							return ret;
						}
					}
				}
			}
		}

		return null;
	}
}
