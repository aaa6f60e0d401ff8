package com.ixnodor.agent.app;

import depends.org.objectweb.asmcloudwise.ClassVisitor;
import depends.org.objectweb.asmcloudwise.Opcodes;
import depends.org.objectweb.asmcloudwise.tree.AbstractInsnNode;
import depends.org.objectweb.asmcloudwise.tree.ClassNode;
import depends.org.objectweb.asmcloudwise.tree.InsnList;
import depends.org.objectweb.asmcloudwise.tree.MethodInsnNode;
import depends.org.objectweb.asmcloudwise.tree.MethodNode;

import java.net.URLClassLoader;

/**
 * The class mainly for AsyncTask
 *
 */
public class AsyncTaskInstrumenter extends ClassNode implements Opcodes{
	private ClassVisitor cv;
	private URLClassLoader ucl;
	/**
	 * Constructor method
	 * @param cv ClassVisitor
	 * @param ucl URLClassLoader
	 */
	public AsyncTaskInstrumenter(ClassVisitor cv,URLClassLoader ucl) {
		super(ASM9);
		this.cv = cv;
		this.ucl = ucl;
	}
	/**
	 * The stack limit is raised only for methods where a call was rewritten.
	 */
	public void visitEnd() {
		for(MethodNode mn : methods){
			if(instruAsyncTask(mn,ucl)){
				mn.maxStack+=4;
			}
		}
		accept(cv);
	}
	static String executeDesc = "([Ljava/lang/Object;)Landroid/os/AsyncTask;";
	static String executeOnExecutorDesc = "(Ljava/util/concurrent/Executor;[Ljava/lang/Object;)Landroid/os/AsyncTask;";
	/**
	 * Matches by name and descriptor, never by owner, and rewrites every matching call in a
	 * method. The receiver becomes the first argument of the static replacement.
	 */
	private boolean instruAsyncTask(MethodNode mn, URLClassLoader ucl) {
		boolean rtn = false;
		InsnList list = mn.instructions;
		for(int i=0;i<list.size();i++) {
			AbstractInsnNode ain = list.get(i);
			if(ain instanceof MethodInsnNode) {
				MethodInsnNode min = (MethodInsnNode)ain;
				String desc = min.desc;
				if(min.desc.equals(executeDesc)||min.desc.equals(executeOnExecutorDesc))
					if(min.name.equals("execute")||min.name.equals("executeOnExecutor")) {
						min.owner = "com/cloudwise/agent/app/mobile/g2/AsyncTaskInjector";
						min.setOpcode(Opcodes.INVOKESTATIC);
						// Example: executeDesc becomes
						// "(Landroid/os/AsyncTask;[Ljava/lang/Object;)Landroid/os/AsyncTask;".
						min.desc="(Landroid/os/AsyncTask"+desc.replace('(', ';');
						rtn = true;
				}	
			}
		}
		return rtn;
	}
}
