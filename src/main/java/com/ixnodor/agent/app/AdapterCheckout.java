/*
 * Forwards each class to the next visitor unchanged. isFiltered reports whether the class's
 * internal name falls under one of four excluded name patterns.
 */
package com.ixnodor.agent.app;

import depends.org.objectweb.asmcloudwise.ClassVisitor;
import depends.org.objectweb.asmcloudwise.Opcodes;
import depends.org.objectweb.asmcloudwise.tree.ClassNode;

import java.net.URLClassLoader;

public class AdapterCheckout extends ClassNode implements Opcodes {

	private ClassVisitor cv;
	private URLClassLoader ucl;
	
	public boolean injected = false;
	
	//Constructor Version
	public AdapterCheckout(ClassVisitor cv,URLClassLoader ucl) {
		super(ASM9);
		this.cv= cv;
		this.ucl=ucl;
	}

	@Override
	public void visitEnd(){
		//Visit All Types Class
		this.accept(cv);
	}

	/**
	 * 判断是否是过滤类
	 */
	public boolean isFiltered(){
		if(name.startsWith("android/")){
			return true;
		}else if(name.contains("com/ixnodor/agent/app/")){
			return true;
		}else if(name.startsWith("com/igexin/")){
			return true;
		}else if(name.startsWith("cn/jpush/")){
			return true;
		}
		
		return false;
	}
	
}
