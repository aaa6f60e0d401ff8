/*
 * visitEnd checks only the direct superclass and then hands every method to instruApplication,
 * which changes onCreate alone. The class is forwarded to the next visitor afterwards in every
 * case.
 */
package com.ixnodor.agent.app;

import depends.org.objectweb.asmcloudwise.ClassVisitor;
import depends.org.objectweb.asmcloudwise.Opcodes;
import depends.org.objectweb.asmcloudwise.tree.ClassNode;
import depends.org.objectweb.asmcloudwise.tree.InsnList;
import depends.org.objectweb.asmcloudwise.tree.MethodInsnNode;
import depends.org.objectweb.asmcloudwise.tree.MethodNode;
import depends.org.objectweb.asmcloudwise.tree.VarInsnNode;

import java.net.URLClassLoader;
import java.util.Iterator;

/**
 * Adds a IxnodorInit(this) call at the start of onCreate in direct subclasses of Application or
 * MultiDexApplication.
 */
public class AdapterApplication extends ClassNode implements Opcodes {

	private ClassVisitor cv;
	private URLClassLoader ucl;	
	//Constructor Version
	public AdapterApplication(ClassVisitor cv,URLClassLoader ucl) {
		super(ASM9);
		this.cv= cv;
		this.ucl=ucl;
	}

	@Override
	public void visitEnd(){
		//所有从Application继承的都执行
		if( superName!=null &&  (superName.equals("android/app/Application")||superName.equals("android/support/multidex/MultiDexApplication")) ){
					//初始化代码直接插入onCreate
					Iterator<MethodNode> ms = this.methods.iterator();
					while (ms.hasNext()) {
						MethodNode mn =ms.next();
						//在Appcation拦截onCreate方法
						instruApplication(mn,ucl);
					}

		}
		// Runs for every class, changed or not, so no class is dropped from the output.
		this.accept(cv);
	}
	
	private void instruApplication(MethodNode mn,URLClassLoader ucl){
		
		// Matched by name only, so any onCreate overload gets the call.
		if (mn.name.equals("onCreate"))
		{
			InsnList temp = new InsnList();
			temp.add(new VarInsnNode(ALOAD, 0));
			String des= "(Landroid/content/Context;)V";		 
			temp.add(new MethodInsnNode(INVOKESTATIC, "com/ixnodor/agent/app/mobile/events/MobileDispatcher", "IxnodorInit", des));
			// Inserted at the head, so the init call runs before the method's own code, including
			// its super call.
			mn.instructions.insert(temp);
			// The added code pushes one reference onto the stack.
			mn.maxStack += 4; 
		}
	}
}
