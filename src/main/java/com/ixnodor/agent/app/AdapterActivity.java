/*
 * Instruments Android activity classes so that lifecycle callbacks report to MobileDispatcher.
 * visitEnd runs once the class has been read into this tree. A class that neither directly extends
 * a listed framework activity nor is the configured main activity is forwarded unchanged.
 * Otherwise, existing onCreate, onStart and onStop methods get an enter call at their start and a
 * report call before each exit, and tracked callbacks the class lacks are added as overrides that
 * wrap the super call. The tree is then replayed into the next visitor.
 */
package com.ixnodor.agent.app;

import depends.org.objectweb.asmcloudwise.ClassVisitor;
import depends.org.objectweb.asmcloudwise.Opcodes;
import depends.org.objectweb.asmcloudwise.tree.AbstractInsnNode;
import depends.org.objectweb.asmcloudwise.tree.ClassNode;
import depends.org.objectweb.asmcloudwise.tree.InsnList;
import depends.org.objectweb.asmcloudwise.tree.InsnNode;
import depends.org.objectweb.asmcloudwise.tree.LdcInsnNode;
import depends.org.objectweb.asmcloudwise.tree.MethodInsnNode;
import depends.org.objectweb.asmcloudwise.tree.MethodNode;
import depends.org.objectweb.asmcloudwise.tree.VarInsnNode;

import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdapterActivity extends ClassNode implements Opcodes {

	private ClassVisitor cv;
	private URLClassLoader ucl;

	
	/**
	 * Set in visitEnd and baked into the injected code as a boolean constant passed to the report
	 * call.
	 */
	private boolean isMainActivity = false;

	/**
	 * Matched as a suffix of the internal class name, so it must use the slash-separated form;
	 * null turns main-activity handling off.
	 */
	private String mainActivityClass;

	private static Map<String, Integer> lifeCycleMethods = new HashMap<String, Integer>();

	static {
		lifeCycleMethods.put("onCreate", 1);
		lifeCycleMethods.put("onRestart", 1);
		lifeCycleMethods.put("onStart", 1);
		lifeCycleMethods.put("onPause", 1);
		lifeCycleMethods.put("onResume", 1);
		lifeCycleMethods.put("onStop", 1);
		lifeCycleMethods.put("onDestroy", 1);
	}

	// Constructor Version
	public AdapterActivity(String mainActivityClass, ClassVisitor cv,
			URLClassLoader ucl) {
		super(ASM9);
		this.cv = cv;
		this.ucl = ucl;
		this.mainActivityClass = mainActivityClass;
	}

	/**
	 * Only these four names are tracked per class, so other lifecycle callbacks are left alone. A
	 * value of 1 means the class has not declared that method yet.
	 */
	private void resetLifeCycleMethods(Map<String, Integer> lifeCycleMethods) {
		lifeCycleMethods.put("onCreate", 1);
		lifeCycleMethods.put("onStart", 1);
		lifeCycleMethods.put("onResume", 1);
		lifeCycleMethods.put("onStop", 1);
	}

	private boolean isActivity(String classname) {

		String[] activitys = { "android/app/Activity",
				"android/accounts/AccountAuthenticatorActivity",
				"android/app/TabActivity", "android/app/AliasActivity",
				"android/app/ExpandableListActivity",
				"android/app/ListActivity", "android/app/LauncherActivity",
				"android/preference/PreferenceActivity",
				"android/app/NativeActivity",
				"android/support/v4/app/FragmentActivity",
				"android/support/v7/app/ActionBarActivity",
				"android/support/v7/app/AppCompatActivity",
		};

		// Only the direct superclass is checked. A class extending AppCompatActivity matches, but
		// one extending an app's own base activity does not, and a listed framework class itself
		// returns false.
		for (String s : activitys) {
			if (s.equals(classname)) {
				return false;
			} else if (s.equals(superName)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void visitEnd() {

		if (mainActivityClass == null) {
			isMainActivity = false;
		} else {
			isMainActivity = name.endsWith(mainActivityClass);
		}

		// 如果不是Activity类,则不处理
		if (!this.isActivity(name) && !isMainActivity) {
			LogUtils.ILog("No Inject Activity Name : ----------> " + name);
			this.accept(cv);
			return;
		}
		LogUtils.ILog("Inject Activity Name : ----------> " + name);
		// Visit Activity
		Map<String, Integer> lifeCycleMethods = new HashMap<String, Integer>();
		// A fresh map is made for each class, since entries flip to 0 as methods are found and
		// whatever stays 1 is synthesized later.
		this.resetLifeCycleMethods(lifeCycleMethods);
		// 需要判断，是否需要截取该类里面的函数
		// 原先就有的方法中，只有onResume不处理，其他方法要添加统计代码
		Iterator<MethodNode> ms = this.methods.iterator();
		while (ms.hasNext()) {
			MethodNode mn = ms.next();
			lifeCycleMethods: {
				// A name that is not tracked breaks out of the labeled block to the next method.
				// Every overload with a tracked name matches, whatever its descriptor.
				if (lifeCycleMethods.get(mn.name) == null) {
					break lifeCycleMethods;
				}
				// Marking the name as declared stops injectWholeMethods from adding a second
				// method with this name.
				lifeCycleMethods.put(mn.name, 0);

				if (!mn.name.equals("onResume")) { // 除了onResume函数，其他函数进行拦截上报
					LogUtils.ILog("Activity Inject Method Name : ----------> " + mn.name + " ----- " + mn.desc);
					insertLifeMethodBefore(mn);
				}
				// 当方法里面有添加代码后，要重新计算栈深度和局部变量表
				mn.visitMaxs(0, 0);
			}
		}

		// Example: a class declaring only onCreate and onResume gets onStart and onStop added,
		// while its onResume is neither instrumented nor added again.
		this.injectWholeMethods(lifeCycleMethods);

		this.accept(cv);
	}

	/**
	 * Wraps an existing method with one enter call at its start and one report call before each
	 * return or throw, so every exit path is reported.
	 */
	private void insertLifeMethodBefore(MethodNode node) {
		InsnList temp = new InsnList();
		temp.add(new VarInsnNode(ALOAD, 0));
		String des = "(Landroid/app/Activity;Ljava/lang/String;)V";
		temp.add(new LdcInsnNode(node.name));
		temp.add(new MethodInsnNode(INVOKESTATIC,
				"com/ixnodor/agent/app/mobile/events/MobileDispatcher",
				"enterActivityLifeCycleMethod", des));

		// Inserting this first means every later return has a previous node, which
		// insert(in.getPrevious(), ...) below needs in order to place the report block directly
		// before the return.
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
	        // IRETURN through RETURN covers all six return opcodes, and ATHROW adds explicit
	        // throws; exceptions thrown out of called methods pass no such instruction.
	        if (((op >= IRETURN) && (op <= RETURN)) || (op == ATHROW))
	        {
	        	il2 = new InsnList();
	        	il2.add(new VarInsnNode(Opcodes.ALOAD, 0));
	        	il2.add(new LdcInsnNode(Boolean.valueOf(isMainActivity)));
	        	il2.add(new LdcInsnNode(node.name));
	        	String desc = "(Landroid/app/Activity;ZLjava/lang/String;)V";
	        	il2.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/ixnodor/agent/app/mobile/events/MobileDispatcher", "insertActivityLifeCycleMethod", desc));
	        	
	          // New nodes go before the current one, so the iterator, which has already passed it,
	          // does not visit them again.
	          node.instructions.insert(in.getPrevious(), il2);
	        }
	      } while (true);

		// The report block pushes three values: this, the boolean flag and the name.
		node.maxStack += 4;
	}

	private void injectWholeMethods(Map<String, Integer> lifeCycleMethods) {
		Iterator<Map.Entry<String, Integer>> iter = lifeCycleMethods.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Integer> e = iter.next();
			if (e.getValue() == 0) {
				continue;
			}
			this.insertActivityLifeCycleMethod(e.getKey());
		}
	}

	private void insertActivityLifeCycleMethod(String methodName) {

		// A non-main activity that lacks onResume gets no synthesized onResume.
		if (!isMainActivity && methodName.equals("onResume")) {
			return;
		}

		LogUtils.ILog("Activity Add Inject Method Name : ----------> "+ methodName);
		String de = "()V";
		if (methodName.equals("onCreate")) {
			de = "(Landroid/os/Bundle;)V";
		}
		String superClassName = this.superName.replace('.', '/');
		// The generated override uses the same name and descriptor as the superclass method; only
		// onCreate takes a Bundle, which is loaded from local 1.
		MethodNode mv = new MethodNode(ACC_PUBLIC, methodName, de, null, null);
		{
			mv.instructions.add(new VarInsnNode(ALOAD, 0));
			String des = "(Landroid/app/Activity;Ljava/lang/String;)V";
			mv.instructions.add(new LdcInsnNode(methodName));
			mv.instructions.add(new MethodInsnNode(INVOKESTATIC,
					"com/ixnodor/agent/app/mobile/events/MobileDispatcher",
					"enterActivityLifeCycleMethod", des));

			mv.instructions.add(new VarInsnNode(ALOAD, 0));
			if (methodName.equals("onCreate")) {
				mv.instructions.add(new VarInsnNode(ALOAD, 1));
			}

			// The INVOKESPECIAL on superName keeps the inherited behavior, running it between the
			// enter call and the report call.
			mv.instructions.add(new MethodInsnNode(INVOKESPECIAL,
					superClassName, methodName, de));

			InsnList il2 = instru(methodName);
			mv.instructions.add(il2);
			mv.instructions.add(new InsnNode(RETURN));
		}
		this.methods.add(mv);
	}

	/**
	 * Shared report-call builder: it pushes this, the main-activity flag and the method name, then
	 * calls MobileDispatcher.insertActivityLifeCycleMethod.
	 */
	private InsnList instru(String methodName) {

		InsnList il2 = new InsnList();
		il2.add(new VarInsnNode(Opcodes.ALOAD, 0));
		il2.add(new LdcInsnNode(Boolean.valueOf(isMainActivity)));
		il2.add(new LdcInsnNode(methodName));
		String desc = "(Landroid/app/Activity;ZLjava/lang/String;)V";
		il2.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
				"com/ixnodor/agent/app/mobile/events/MobileDispatcher",
				"insertActivityLifeCycleMethod", desc));

		return il2;
	}

}
