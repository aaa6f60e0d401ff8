package com.ixnodor.agent.app;

import depends.org.objectweb.asmcloudwise.ClassVisitor;
import depends.org.objectweb.asmcloudwise.Opcodes;
import depends.org.objectweb.asmcloudwise.Type;
import depends.org.objectweb.asmcloudwise.tree.AbstractInsnNode;
import depends.org.objectweb.asmcloudwise.tree.ClassNode;
import depends.org.objectweb.asmcloudwise.tree.InsnList;
import depends.org.objectweb.asmcloudwise.tree.MethodInsnNode;
import depends.org.objectweb.asmcloudwise.tree.MethodNode;
import depends.org.objectweb.asmcloudwise.tree.TypeInsnNode;
import depends.org.objectweb.asmcloudwise.tree.VarInsnNode;

import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class mainly for redirecting WebViewClient subclasses and HTTP calls to the agent's delegates
 *
 */
public class AppClassAdapter2 extends ClassNode implements Opcodes{
	private ClassVisitor cv;
	private boolean deployMatched;
	private String mainActivityClass;
	
	private static final String callBefore = "(ZLjava/lang/Object;Ljava/lang/String;JLjava/util/List;Ljava/util/Map;Ljava/lang/String;ZZ)Lcom/ixnodor/agent/app/intercept/JoinPoint;";
	private static final String callAfter = "(Ljava/lang/Object;Lcom/ixnodor/agent/app/intercept/JoinPoint;JLjava/lang/Throwable;Z)V";
	private static final String wrapBefore="(Lcom/ixnodor/agent/app/intercept/JoinPoint;)Ljava/lang/Object;";
	private static final String finishWrap = "(Lcom/ixnodor/agent/app/intercept/JoinPoint;)V";
	
	private static Method method_dontTransfor = null;
	
	/**
	 * This field is static; each constructor and InstruHelper.instruHttp overwrite it, so every
	 * static lookup uses the loader handed in most recently.
	 */
	static URLClassLoader ucl;
	
	public boolean modified = false;
	
	/**
	 * Constructor method
	 * @param cv ClassVisitor
	 * @param deployMatched info of deploy matched
	 * @param mainActivityClass info of main activity class
	 * @param ucl URLClassLoader
	 */
	public AppClassAdapter2(ClassVisitor cv,boolean deployMatched,String mainActivityClass,URLClassLoader ucl) {
		super(ASM9);
		this.cv = cv;
		this.deployMatched = deployMatched;
		this.mainActivityClass = mainActivityClass;
		AppClassAdapter2.ucl = ucl;
	}
	/**
	 * interested into the callback page finished
	 */
	@Override
	public void visitEnd() {
		boolean interestedSubClass = false;
		String superNameOri = superName;
		if(superName!=null&&superName.equals("android/webkit/WebViewClient")){
			superName = "com/ixnodor/agent/app/mobile/delegate/CWWebViewClient";
			interestedSubClass = true;
		}
		// Each method gets the super-call check first, then the WebViewClient owner rewrite, then
		// the HTTP call rewrite.
		for(MethodNode mn : methods){
			if(interestedSubClass)
				interestedMethod(mn,superNameOri);
			delegate(mn);
			modifyExecuteMethodOfHttpClient(mn,name,mn.name,mn.instructions);
		}
		accept(cv);
	}

	/**
	 * Keys are method descriptors and values are method names. The map is shared by all instances.
	 */
	static Map<String,String> desc2name = new HashMap<String,String>();
	static{
		desc2name.put("(Landroid/webkit/WebView;Ljava/lang/String;)V", "onPageFinished");
	}

	static String executeRequestDesc = "(Lorg/apache/http/client/methods/HttpUriRequest;)Lorg/apache/http/HttpResponse;";
	static String executeRequestContextDesc = "(Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;";
	static String executeHostRequestDesc = "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;)Lorg/apache/http/HttpResponse;";
	static String executeHostRequestContextDesc = "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;";
	static String executeRequestHandlerDesc = "(Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/client/ResponseHandler;)Ljava/lang/Object;";
	static String executeRequestHandlerContextDesc = "(Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/client/ResponseHandler;Lorg/apache/http/protocol/HttpContext;)Ljava/lang/Object;";
	static String executeHostRequestHandlerDesc = "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/client/ResponseHandler;)Ljava/lang/Object;";
	static String executeHostRequestHandlerContextDesc = "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/client/ResponseHandler;Lorg/apache/http/protocol/HttpContext;)Ljava/lang/Object;";
	/**
	 * These are the execute overloads whose calls get a rewritten descriptor. Only equality is
	 * tested, so their order does not matter.
	 */
	static List<String> executes = new ArrayList<String>();
	static{
		executes.add(executeRequestDesc);
		executes.add(executeRequestContextDesc);
		executes.add(executeHostRequestDesc);
		executes.add(executeHostRequestContextDesc);
		executes.add(executeRequestHandlerDesc);
		executes.add(executeRequestHandlerContextDesc);
		executes.add(executeHostRequestHandlerDesc);
		executes.add(executeHostRequestHandlerContextDesc);
	}
	/**
	 * For an override matching desc2name that has no call of the same name and descriptor,
	 * prepends a super call on CWWebViewClient. All listed arguments are references, so one ALOAD
	 * per slot is enough.
	 */
	private void interestedMethod(MethodNode mn, String superNameOri) {
		String superClassName = superNameOri;
		if(superNameOri.equals("android/webkit/WebViewClient")) superClassName = "com/ixnodor/agent/app/mobile/delegate/CWWebViewClient"; 
		for(Map.Entry<String,String> e : desc2name.entrySet()){
			String name = e.getValue();
			String desc = e.getKey();
			if(desc.equals(mn.desc)&&name.equals(mn.name)){
				boolean superCalled = superCalled(mn.instructions,name,desc);
				if(superCalled) continue;
				// prepend a call to the super implementation with all arguments
				InsnList il2 = new InsnList();
				Type[] ts = Type.getArgumentTypes(desc);
				il2.add(new VarInsnNode(Opcodes.ALOAD,0));
				for(int i=1;i<=ts.length;i++){
					il2.add(new VarInsnNode(Opcodes.ALOAD,i));
				}
				il2.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, superClassName, name, desc));
				mn.instructions.insert(il2);
				mn.maxStack += 4;
			}
		}
	}
	
	private boolean superCalled(InsnList il,String name, String desc) {
		for(int i=0;i<il.size();i++){
			AbstractInsnNode ain = il.get(i);
			if(ain instanceof MethodInsnNode){
				MethodInsnNode min = (MethodInsnNode)ain;
				if(min.name.equals(name)&&min.desc.equals(desc)){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Points super and constructor calls and NEW instructions that name the platform WebViewClient
	 * at CWWebViewClient, keeping them consistent with the new superclass. Virtual calls and casts
	 * keep the platform type, as their value may be any WebViewClient.
	 */
	private void delegate(MethodNode mn) {
		for(int i=0;i<mn.instructions.size();i++) {
			AbstractInsnNode ain = mn.instructions.get(i);
			if(ain instanceof MethodInsnNode) {
				MethodInsnNode min = (MethodInsnNode)ain;
				if(min.owner.equals("android/webkit/WebViewClient")&&min.getOpcode()==Opcodes.INVOKESPECIAL) {
					min.owner = "com/ixnodor/agent/app/mobile/delegate/CWWebViewClient";
				}
				
			}else if(ain instanceof TypeInsnNode) {
				TypeInsnNode tin = (TypeInsnNode)ain;
				if(tin.desc.equals("android/webkit/WebViewClient")&&tin.getOpcode()==Opcodes.NEW) {
					tin.desc = "com/ixnodor/agent/app/mobile/delegate/CWWebViewClient";
				}
			}
		}
	}
	
	/**
	 * The class is loaded through the shared loader, and its superclass chain is compared with
	 * base through Class.getName(). Any load failure is printed and yields false.
	 */
	private static boolean inheritFrom(String name,String base) {
		Class c = null;
		try {
			c = ucl.loadClass(name.replace('/', '.'));
			return inheritFrom_(base, c);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private boolean ignoreClassByDefault(String name) {
		return !((access < ACC_DEPRECATED)&&access!=(ACC_PUBLIC|ACC_INTERFACE|ACC_ABSTRACT)&&access!=(ACC_PUBLIC|ACC_INTERFACE|ACC_ABSTRACT|ACC_ANNOTATION)&&access!=(ACC_PUBLIC|ACC_FINAL|ACC_SUPER|ACC_ENUM)&& !(interfaces.size()==1&&interfaces.contains("java/io/Serializable"))&&!(name.indexOf("_$$_javassist_")>0));
	} 

    /**
     * The recursion ends when getSuperclass returns null, which happens at Object and for
     * interfaces.
     */
    private static boolean inheritFrom_(String base, Class c) {
        if (c.getName().equals(base)) {
            return true;
        }
        Class s = c.getSuperclass();
        if (s == null) return false;
        else return inheritFrom_(base, s);
    }
	
    /**
     * The class is resolved with Class.forName, not the shared URLClassLoader. Any failure is
     * printed and yields false.
     */
    private static boolean isImplementationOf(String interfaceName,String asmClassName) {
    	try {
    		String cname = asmClassName.replace('/', '.');
    		Class c = Class.forName(cname);
    		return isImplementationOf_(interfaceName, c);
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	return false;
    }
	
    /**
     * Checks the type itself and its directly implemented interfaces, then repeats the check on
     * each superclass until a null one is reached.
     */
    private static boolean isImplementationOf_(String interfaceName, Class c) {
    	try {
	    	if(c==null) return false;
	    	if(c.getName().equals(interfaceName)) return true;
	    	Class[] is = c.getInterfaces();
	    	for(Class i : is) {
	    		if(i.getName().equals(interfaceName))return true;
	    		if(inheritFrom_(interfaceName,i))return true;
	    	}
	    	return isImplementationOf_(interfaceName, c.getSuperclass());
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	return false;
    }
    
	/**
	 * Rewrites every matching call and returns true if there was one. An instance call becomes a
	 * static call on HttpInjector that takes the former receiver as its first argument, so the
	 * operand stack layout stays the same. An execute call is rewritten only in one of the listed
	 * overloads, whose descriptors the injector has.
	 */
	public static boolean modifyExecuteMethodOfHttpClient(MethodNode mn, String motherClassName,String motherMethodName, InsnList list) {
		boolean rtn = false;
		boolean gotUrl = false;
		boolean gotUrlOkHttp = false;
		for(int i=0;i<list.size();i++) {
			AbstractInsnNode ain = list.get(i);
			if(ain instanceof MethodInsnNode) {
				MethodInsnNode min = (MethodInsnNode)ain;
				String owner = min.owner;
				String desc = min.desc;
				if(min.name.equals("execute")&&executes.contains(desc)&&isImplementationOf("org.apache.http.client.HttpClient",owner)) {
					min.owner = "com/cloudwise/agent/app/mobile/g2/HttpInjector";
					min.setOpcode(Opcodes.INVOKESTATIC);
					// The owner is now a class, so the call no longer names an interface method.
					min.itf = false;
					for(String e : executes ) {
						if(e.equals(desc)) {
							// Example: executeRequestDesc becomes
							// "(Lorg/apache/http/client/HttpClient;Lorg/apache/http/client/methods/HttpUriRequest;)Lorg/apache/http/HttpResponse;".
							min.desc="(Lorg/apache/http/client/HttpClient"+desc.replace('(', ';');
							rtn = true;
							break;
						}
					}
				}
				if(min.name.equals("openConnection")&&inheritFrom(owner, "java.net.URL")) {
					min.owner = "com/cloudwise/agent/app/mobile/g2/HttpInjector";
					min.setOpcode(Opcodes.INVOKESTATIC);
					// Example: "()Ljava/net/URLConnection;" becomes
					// "(Ljava/net/URL;)Ljava/net/URLConnection;".
					min.desc="(Ljava/net/URL"+desc.replace('(', ';');
					if(min.desc.indexOf("Proxy")>=0) min.name = "openConnectionWithProxy";
					gotUrl = true;
					rtn = true;
				}
				
				if(min.name.equals("open")&&inheritFrom("com/squareup/okhttp/OkHttpClient", owner)) {
				}
			}
		}
		return rtn;
	}
}
