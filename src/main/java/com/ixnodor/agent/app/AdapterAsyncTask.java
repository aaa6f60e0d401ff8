/*
 * Adds start and end tracing to AsyncTask subclasses. visitEnd forwards untouched any class whose
 * known superclass is not android/os/AsyncTask. For the rest, it adds a tracing interface, a
 * setter and a public _trace field, then wraps the first doInBackground method. The wrapped method
 * calls enterTrace on _trace at entry and calls exitTrace with the class and method names before
 * each return or throw. The injected calls read _trace, and in this code only the added setter
 * assigns it.
 */
package com.ixnodor.agent.app;

import depends.org.objectweb.asmcloudwise.ClassVisitor;
import depends.org.objectweb.asmcloudwise.Opcodes;
import depends.org.objectweb.asmcloudwise.tree.AbstractInsnNode;
import depends.org.objectweb.asmcloudwise.tree.ClassNode;
import depends.org.objectweb.asmcloudwise.tree.FieldInsnNode;
import depends.org.objectweb.asmcloudwise.tree.FieldNode;
import depends.org.objectweb.asmcloudwise.tree.InsnList;
import depends.org.objectweb.asmcloudwise.tree.InsnNode;
import depends.org.objectweb.asmcloudwise.tree.LdcInsnNode;
import depends.org.objectweb.asmcloudwise.tree.MethodInsnNode;
import depends.org.objectweb.asmcloudwise.tree.MethodNode;
import depends.org.objectweb.asmcloudwise.tree.VarInsnNode;

import java.net.URLClassLoader;
import java.util.Iterator;

/**
 * 拦截repackage类继承asynctask 类
 *
 */
public class AdapterAsyncTask extends ClassNode implements Opcodes {

	private ClassVisitor cv;
	private URLClassLoader ucl;
	private static final String asyncTaskClass = "android/os/AsyncTask";

	public AdapterAsyncTask(ClassVisitor cv, URLClassLoader ucl) {
		super(ASM9);
		this.cv = cv;
		this.ucl = ucl;
	}

	@Override
	public void visitEnd() {
		// A null superName does not take this early exit.
		if (superName != null && !superName.equals(asyncTaskClass)) {
			this.accept(cv);
			return;
		}

		//为原有类添加接口 Ixnodor_Interface。
		this.interfaces.add("com/ixnodor/agent/app/mobile/g2/Ixnodor_Interface");
		this.addTraceInterface();
		
		// Only the first method named doInBackground is wrapped, because of the break; a later
		// method with the same name is left as it is.
		Iterator<MethodNode> ms = this.methods.iterator();
		while (ms.hasNext()) {
			MethodNode mn = ms.next();
			// 寻找doInBackground方法，并对其进行拦截处理并退出循环
			if (mn.name.equals("doInBackground")) {
				insertDoInBackground(mn);
				break;
			}
		}
		//添加 _trace 属性。
		this.fields.add(new FieldNode(ACC_PUBLIC, "_trace", "Lcom/ixnodor/agent/app/mobile/g2/Ixnodor_trace;",null, null));
		// The field is added before accept, so the replayed class declares the _trace field that
		// the injected GETFIELD and PUTFIELD refer to.
		this.accept(cv);
	}

	private void insertDoInBackground(MethodNode node) {

		InsnList temp = new InsnList();
		temp.add(new VarInsnNode(ALOAD, 0));
		// GETFIELD uses this.name because the field lives on the class being rewritten, not on
		// AsyncTask.
		temp.add(new FieldInsnNode(GETFIELD, this.name, "_trace", "Lcom/ixnodor/agent/app/mobile/g2/Ixnodor_trace;"));
		temp.add(new MethodInsnNode(INVOKEVIRTUAL, "com/ixnodor/agent/app/mobile/g2/Ixnodor_trace", "enterTrace", "()V"));
		
		node.instructions.insert(temp);
		
		InsnList il2;
	    Iterator<AbstractInsnNode> j = node.instructions.iterator();
	      do
	      {
	        if (!j.hasNext()) {
	          break;
	        }
	        AbstractInsnNode in = j.next();
	        int op = in.getOpcode();
	        if (((op >= IRETURN) && (op <= RETURN)) || (op == ATHROW))
	        {
	        	il2 = new InsnList();
	        	il2.add(new VarInsnNode(Opcodes.ALOAD, 0));
	        	il2.add(new FieldInsnNode(GETFIELD, this.name, "_trace", "Lcom/ixnodor/agent/app/mobile/g2/Ixnodor_trace;"));
	        	il2.add(new LdcInsnNode(this.name));
	        	il2.add(new LdcInsnNode(node.name));
	        	String desc = "(Ljava/lang/String;Ljava/lang/String;)V";
	        	il2.add(new MethodInsnNode(INVOKEVIRTUAL, "com/ixnodor/agent/app/mobile/g2/Ixnodor_trace", "exitTrace", desc));
	        	
	          // Inserted after the previous node, that is, just before the exit; the enterTrace
	          // code at the head makes sure such a node exists.
	          node.instructions.insert(in.getPrevious(), il2);
	        }
	      } while (true);
	    // The exit block peaks at three stack values: the trace object and two strings.
	    node.maxStack += 4; 
	}
	
	//追加设置trace方法
	public void addTraceInterface(){
		// The generated setter stores its argument into _trace. maxStack 2 holds this plus the
		// argument, and maxLocals 2 covers the same two slots.
		MethodNode traceMethod = new MethodNode(ACC_PUBLIC, "setCloudwiaseTrace",
				"(Lcom/ixnodor/agent/app/mobile/g2/Ixnodor_trace;)V", null, null);
		InsnList temp = new InsnList();
		temp.add(new VarInsnNode(ALOAD, 0));
		temp.add(new VarInsnNode(ALOAD, 1));
		temp.add(new FieldInsnNode(PUTFIELD, this.name, "_trace", "Lcom/ixnodor/agent/app/mobile/g2/Ixnodor_trace;"));
		temp.add(new InsnNode(RETURN));
		
		traceMethod.instructions.insert(temp);
		traceMethod.maxStack = 2;
		traceMethod.maxLocals = 2;
		this.methods.add(traceMethod);
		
	}

}
