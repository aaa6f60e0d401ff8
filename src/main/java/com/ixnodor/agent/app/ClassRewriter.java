/*
 * Rewrites compiled class files by running their bytes through a fixed chain of ASM class
 * visitors. Each pass parses the previous pass's output with a fresh ClassReader and writes it
 * with a fresh ClassWriter. Each entry point except rewriteBytes2 first turns the file path into a
 * slash-separated internal class name. It then skips classes whose name matches the agent's own
 * package, android/ or one of several third-party SDK prefixes. The variants differ in their input
 * (a file on disk or bytes in memory), in which adapters run and in what they return for skipped
 * classes.
 */
package com.ixnodor.agent.app;

import depends.org.objectweb.asmcloudwise.ClassReader;
import depends.org.objectweb.asmcloudwise.ClassVisitor;
import depends.org.objectweb.asmcloudwise.ClassWriter;

import java.io.FileInputStream;
import java.net.URLClassLoader;

public class ClassRewriter {

	/**
	 * Reads the class file named by filename from disk and returns its rewritten bytes, or null
	 * when the class is excluded by name. Example: root "C:\out" and filename
	 * "C:\out\com\a\B.class" give "\com\a\B", then "com\a\B" after dropping the leading separator,
	 * then "com/a/B". replace removes every occurrence of ".class" and of root, not only a suffix
	 * and a prefix.
	 */
	public static byte[] rewrite(URLClassLoader ucl, String root, String filename) throws Exception {
		String className = filename.replace(".class","");
		className = className.replace(root,"");
		if(className.startsWith("/")||className.startsWith("\\"))
		{
			className = className.substring(1);
		}
		className = className.replace("\\","/");
		// These are substring tests, except the prefix test for android/. "com/ixnodor" here is
		// wider than the "com/ixnodor/agent/app" used by rewriteBytes.
		if(className.indexOf("com/ixnodor")>=0||className.startsWith("android/")
				||className.indexOf("jpush")>=0||className.indexOf("com/igexin")>=0
				||className.indexOf("io/bugtags/")>=0||className.indexOf("com/bugtags/")>=0
				||className.indexOf("com/tencent/tinker")>=0
				||className.indexOf("com/growingio/android/sdk/")>=0) {			
			return null;
		}
		byte[] classfileBuffer = null ;
		FileInputStream fis = new FileInputStream(filename);//获取要修改的class文件路径
		classfileBuffer = new byte[fis.available()];
		fis.read(classfileBuffer); 
		fis.close();
		ClassWriter cw = null;
		ClassVisitor ca = null;
		ClassReader cr = null;
		{
			// This first pass is a probe. If AdapterCheckout reports the class as injected, the
			// original file bytes are returned untouched and this writer's output is discarded.
			// COMPUTE_MAXS makes ASM recompute max stack and local sizes after an adapter adds
			// code.
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			AdapterCheckout cca = new AdapterCheckout(cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(cca, 0);
			if(cca.injected){
				return classfileBuffer;
			}
		}	
		{
			// From here each block feeds cw.toByteArray() into the next block's ClassReader, so
			// changes stack up in the order the adapters appear. The activity pass gets the fixed
			// name "no_main_activity" rather than a caller-supplied main activity.
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ca = new AdapterHttp(cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			classfileBuffer = cw.toByteArray();
		}
		{
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ca = new AdapterActivity("no_main_activity", cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			classfileBuffer = cw.toByteArray();
		}
		{
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ca = new AdapterListener(cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			classfileBuffer = cw.toByteArray();
		}
		{
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ca = new AdapterJS(cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			classfileBuffer = cw.toByteArray();
		}	
		return classfileBuffer; 

	}

	/**
	 * Rewrites in-memory class bytes for the given file name and returns the result; excluded
	 * classes come back as the same array, not null. Paths are cut after the first "/./":
	 * "build/classes/./com/a/B.class" gives n = 13 and "com/a/B.class". A "/./" at index 0 is not
	 * cut, because n must be greater than zero.
	 */
	public static byte[] rewriteBytes(URLClassLoader ucl, String filename, byte[] classfileBuffer, String mainActivityClass) throws Exception {
		filename = filename.replace("\\", "/");
		int n = filename.indexOf("/./");
		if(n>0)
		{
			filename = filename.substring(n+3);
		}
		String className = filename.replace(".class","");
		if(className.startsWith("/")||className.startsWith("\\"))
		{
			className = className.substring(1);
		}
		className = className.replace("\\","/");

		if((className.indexOf("com/ixnodor/agent/app")>=0||className.startsWith("android/")
				||className.indexOf("jpush")>=0||className.indexOf("com/igexin")>=0
				||className.indexOf("io/bugtags/")>=0||className.indexOf("com/bugtags/")>=0
				||className.indexOf("com/tencent/tinker")>=0
				||className.indexOf("com/growingio/android/sdk/")>=0)) {			
			return classfileBuffer;
		}

		ClassWriter cw = null;
		ClassVisitor ca = null;
		ClassReader cr = null;

		//HTTP
		{
			// Eleven passes follow in a fixed order, each reading the bytes written by the
			// previous one, and mainActivityClass reaches only AdapterActivity. Unlike rewrite, no
			// AdapterCheckout probe runs first.
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ca = new AdapterHttp(cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			classfileBuffer = cw.toByteArray();
		}

		//START ACTIVITY
		{
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ca = new AdapterActivity(mainActivityClass, cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			classfileBuffer = cw.toByteArray();
		}
		//FILTER AND LISTENER
		{
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ca = new AdapterListener(cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			classfileBuffer = cw.toByteArray();
		}

		{
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ca = new AdapterSocket(cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			classfileBuffer = cw.toByteArray();
		}

		//JS
		{
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ca = new AdapterJS(cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			classfileBuffer = cw.toByteArray();
		}

		//X5JS
		{
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ca = new AdapterX5JS(cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			classfileBuffer = cw.toByteArray();
		}

		//OkHttp
		{
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ca = new AdapterOkhttp(cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			classfileBuffer = cw.toByteArray();
		}

		//Thread
		{
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ca = new AdapterThread(cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			classfileBuffer = cw.toByteArray();
		}

		{
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ca = new AdapterBitmap(cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			classfileBuffer = cw.toByteArray();
		}

		//json
		{
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ca = new AdapterJson(cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			classfileBuffer = cw.toByteArray();
		}

		//SQLiteDatabase
		{
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ca = new AdapterSQLiteDatabase(cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			classfileBuffer = cw.toByteArray();
		}

		return classfileBuffer; 
	}

	/**
	 * Uses the same name handling and exclusion list as the four-argument rewriteBytes, and logs
	 * filtered and accepted names. It adds an AdapterCheckout filter pass first and uses a
	 * different chain: WebView replaces the two JS passes and an Application pass comes last.
	 */
	public static byte[] rewriteBytes(URLClassLoader ucl, String filename, byte[] classfileBuffer, String mainActivityClass, boolean isLogEnable) throws Exception {
		// The LogUtils switch is static state read by every later log call, so it is set before
		// any logging below.
		LogUtils.setLog(isLogEnable);

		filename = filename.replace("\\", "/");
		int n = filename.indexOf("/./");
		if(n>0)
		{
			filename = filename.substring(n+3);
		}
		String className = filename.replace(".class","");
		if(className.startsWith("/")||className.startsWith("\\"))
		{
			className = className.substring(1);
		}
		className = className.replace("\\","/");

		if((className.indexOf("com/ixnodor/agent/app")>=0||className.startsWith("android/")
				||className.indexOf("jpush")>=0||className.indexOf("com/igexin")>=0
				||className.indexOf("io/bugtags/")>=0||className.indexOf("com/bugtags/")>=0
				||className.indexOf("com/tencent/tinker")>=0
				||className.indexOf("com/growingio/android/sdk/")>=0)) {			
			LogUtils.ILog("Be Filtered out Class Name : ----------> "+className);
			return classfileBuffer;
		}

		ClassWriter cw = null;
		ClassVisitor ca = null;
		ClassReader cr = null;

        //检测是否需要过滤
		{
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			AdapterCheckout aco = new AdapterCheckout(cw, ucl);
			ca = aco;
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			// The checkout pass's own output is kept in classfileBuffer. A class that
			// AdapterCheckout filters is therefore returned as written by that pass, not as the
			// input array.
			classfileBuffer = cw.toByteArray();
			if(aco.isFiltered()){
				LogUtils.ILog("Be Filtered out Class Name : ----------> "+className);
				return classfileBuffer;
			}
			else{
				LogUtils.ILog(" ---------- Class Name : ----------> "+className);
			}
		}

		//HTTP
		{
			// Eleven passes run after the filter, in this order, each block's ClassWriter output
			// becoming the next block's input.
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ca = new AdapterHttp(cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			classfileBuffer = cw.toByteArray();
		}
		//START ACTIVITY
		{
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ca = new AdapterActivity(mainActivityClass, cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			classfileBuffer = cw.toByteArray();
		}
		//FILTER AND LISTENER
		{
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ca = new AdapterListener(cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			classfileBuffer = cw.toByteArray();
		}

		//SOCKET
		{
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ca = new AdapterSocket(cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			classfileBuffer = cw.toByteArray();
		}

		//WEBVIEW
		{
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ca = new AdapterWebView(cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			classfileBuffer = cw.toByteArray();
		}

		//OkHttp

		{
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ca = new AdapterOkhttp(cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			classfileBuffer = cw.toByteArray();
		}

		//Thread
		{
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ca = new AdapterThread(cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			classfileBuffer = cw.toByteArray();
		}
		//Bitmap
		{
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ca = new AdapterBitmap(cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			classfileBuffer = cw.toByteArray();
		}

		//json
		{
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ca = new AdapterJson(cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			classfileBuffer = cw.toByteArray();
		}

		//SQLiteDatabase
		{
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ca = new AdapterSQLiteDatabase(cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			classfileBuffer = cw.toByteArray();
		}

		//Application
		{
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ca = new AdapterApplication(cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			classfileBuffer = cw.toByteArray();
		}
		return classfileBuffer;

	}

	/**
	 * 只用 AdapterJar 改写类
	 */
	public static byte[] rewriteBytes2(URLClassLoader ucl, String filename, byte[] classfileBuffer, String mainActivityClass, boolean isLogEnable) throws Exception {
		// No exclusion list or checkout probe applies here. Every class, including android/ and
		// the agent's own, goes through the single AdapterJar pass, and the derived name is only
		// printed to standard output.
		LogUtils.setLog(isLogEnable);

		filename = filename.replace("\\", "/");
		int n = filename.indexOf("/./");
		if(n>0)
		{
			filename = filename.substring(n+3);
		}
		String className = filename.replace(".class","");
		if(className.startsWith("/")||className.startsWith("\\"))
		{
			className = className.substring(1);
		}
		className = className.replace("\\","/");
		System.out.println("+++"+className);
		ClassWriter cw = null;
		ClassVisitor ca = null;
		ClassReader cr = null;
		{
			cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ca = new AdapterJar(cw, ucl);
			cr = new ClassReader(classfileBuffer);
			cr.accept(ca, 0);
			classfileBuffer = cw.toByteArray();
		}

		return classfileBuffer;

	}
}
