package com.ixnodor.agent.app;

import depends.org.objectweb.asmcloudwise.ClassVisitor;
import depends.org.objectweb.asmcloudwise.Opcodes;
import depends.org.objectweb.asmcloudwise.Type;
import depends.org.objectweb.asmcloudwise.tree.AbstractInsnNode;
import depends.org.objectweb.asmcloudwise.tree.ClassNode;
import depends.org.objectweb.asmcloudwise.tree.FieldInsnNode;
import depends.org.objectweb.asmcloudwise.tree.InsnList;
import depends.org.objectweb.asmcloudwise.tree.MethodInsnNode;
import depends.org.objectweb.asmcloudwise.tree.MethodNode;
import depends.org.objectweb.asmcloudwise.tree.TypeInsnNode;
import depends.org.objectweb.asmcloudwise.tree.VarInsnNode;

import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The class mainly for redirecting X5 WebViewClient subclasses to the agent's delegate
 *
 */
public class AdapterX5JS extends ClassNode implements Opcodes{
	private Map<String,String> desc2name = new HashMap<>();
	private ClassVisitor cv;
	private URLClassLoader ucl;
	private static final String X5WEBVIEW = "com/tencent/smtt/sdk/WebView";
	private static final String X5WEBVIEWCLIENT = "com/tencent/smtt/sdk/WebViewClient";
	
	/**
	 * Constructor method
	 * @param cv ClassVisitor
	 * @param ucl URLClassLoader
	 */
	public AdapterX5JS(ClassVisitor cv,URLClassLoader ucl) {
		super(ASM9);
		this.cv = cv;
		this.ucl = ucl;
		desc2name.put("(Landroid/webkit/WebView;Ljava/lang/String;)V", "onPageFinished");
	}
	/**
	 * interested into the callback page finished
	 */
	@Override
	public void visitEnd() {
		// Platform and X5 SDK classes pass through unchanged, so the SDK's own WebViewClient
		// references are left as they are.
		if(name.startsWith("android/") || name.startsWith("com/tencent/smtt/") || name.startsWith("com/tencent/tbs/video/interfaces/")){
			accept(cv);
			return;
		}
		boolean interestedSubClass = false;
		// The original superclass is kept because superName is overwritten below, and
		// interestedMethod needs the value from before the rewrite.
		String superNameOri = superName;
		if(superName!=null&&superName.equals(X5WEBVIEWCLIENT)){
			superName = "com/cloudwise/agent/app/mobile/delegate/x5/CWX5WebViewClient";
			interestedSubClass = true;
		}
		// interestedMethod runs before delegate for each method. The super call it inserts already
		// names the delegate class, so delegate leaves that call alone.
		for(MethodNode mn : methods){
			if(interestedSubClass)
				interestedMethod(mn, superNameOri);
			delegate(mn);
		}
		// A failure while writing is printed with the class name and rethrown, so the caller does
		// not go on with a partly written class.
		try{
			accept(cv);
		}catch(Exception e){
			e.printStackTrace();
			System.out.println("=========="+name);
			throw e;
		}
	}
	
	/**
	 * Points super and constructor calls and NEW instructions that name the X5 WebViewClient at
	 * the delegate class, so they match the rewritten superclass. Virtual calls and casts keep the
	 * X5 type, as their value may be any X5 WebViewClient.
	 */
	private void delegate(MethodNode mn) {
		boolean lastInsIsCheckcast = false;
		boolean foundTheWayOfReference = false;
		int varIndWebview = -1;
		FieldInsnNode webviewFieldNode = null;
		String owner=null;
		AbstractInsnNode ins = null;
		for(int i=0;i<mn.instructions.size();i++) {
			AbstractInsnNode ain = mn.instructions.get(i);
			if(ain instanceof MethodInsnNode) {
				MethodInsnNode min = (MethodInsnNode)ain;
				if(min.owner.equals(X5WEBVIEWCLIENT)&&min.getOpcode()==Opcodes.INVOKESPECIAL) {
					min.owner = "com/cloudwise/agent/app/mobile/delegate/x5/CWX5WebViewClient";
				}
				
			}else if(ain instanceof TypeInsnNode) {
				TypeInsnNode tin = (TypeInsnNode)ain;
				if(tin.desc.equals(X5WEBVIEWCLIENT)&&tin.getOpcode()==Opcodes.NEW) {
					tin.desc = "com/cloudwise/agent/app/mobile/delegate/x5/CWX5WebViewClient";
				}
				if(tin.getOpcode()==Opcodes.CHECKCAST){
					if(!foundTheWayOfReference){
					}
				}
			}
			if(lastInsIsCheckcast&&!foundTheWayOfReference){
				if(ain instanceof FieldInsnNode){
					webviewFieldNode = (FieldInsnNode)ain;
				}else if(ain instanceof VarInsnNode){
					VarInsnNode vin = (VarInsnNode)ain;
					varIndWebview = vin.var ;
				}
				lastInsIsCheckcast = false;
				foundTheWayOfReference = true;
			}
		}
	}
	
	/**
	 * For an override matching desc2name that has no call of the same name and descriptor,
	 * prepends a super call on the delegate class. Example: two arguments means slots 0, 1 and 2
	 * are loaded.
	 */
	private void interestedMethod(MethodNode mn, String superNameOri) {
		String superClassName = superNameOri;
		if(superNameOri.equals(X5WEBVIEWCLIENT)) superClassName = "com/cloudwise/agent/app/mobile/delegate/x5/CWX5WebViewClient";
		for(String desc : desc2name.keySet()){
			String name = desc2name.get(desc);
			if(desc.equals(mn.desc)&&name.equals(mn.name)){
				boolean superCalled = superCalled(mn.instructions,name,desc);
				if(superCalled) continue;
				// prepend a call to the super implementation with all arguments
				InsnList il2 = new InsnList();
				Type[] ts = Type.getArgumentTypes(desc);
				il2.add(new VarInsnNode(Opcodes.ALOAD,0));
				for(int i=1;i<=ts.length;i++){
					// One ALOAD per slot holds only while every argument in desc2name is a
					// reference taking a single slot.
					il2.add(new VarInsnNode(Opcodes.ALOAD,i));
				}
				il2.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, superClassName, name, desc));
				mn.instructions.insert(il2);
				mn.maxStack += 4;
			}
		}
	}
	/**
	 * True if any call in the list has this name and descriptor, whatever its owner or opcode.
	 */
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
}
