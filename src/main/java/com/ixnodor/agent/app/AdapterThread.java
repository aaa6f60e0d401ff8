/*
 * Instruments thread entry points in class bytecode using the ASM tree API. The class buffers a
 * whole class as a tree, and `visitEnd` chooses by the direct superclass or the declared
 * interfaces. Thread subclasses get hooks in `start` and `run`, and overrides are created for
 * whichever of the two is missing. `AsyncTask` subclasses get hooks in `doInBackground`, and
 * `Runnable` implementers in `run`. Each hooked method calls a static thread-start hook at its
 * head and a thread-end hook before every return or throw. The modified tree is then replayed into
 * the wrapped visitor.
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
import depends.org.objectweb.asmcloudwise.tree.TypeInsnNode;
import depends.org.objectweb.asmcloudwise.tree.VarInsnNode;

import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdapterThread extends ClassNode implements Opcodes {

    /**
     * Next visitor in the chain; it receives the whole class only when `accept(cv)` runs in
     * `visitEnd`.
     */
    private ClassVisitor cv;
    private URLClassLoader ucl;
    private static final String THREADOBJECT = "java/lang/Thread";
    private static final String ASYNCTASKOBJECT = "android/os/AsyncTask";
    private static final String RUNNABLEOBJECT = "java/lang/Runnable";
    private static final String THREADOWNER = "com/cloudwise/agent/app/mobile/g2/CloudwiseBaseThread";
    /**
     * Tracks `start` and `run`: 0 means no matching `()V` override was found yet, and 1 means one
     * was instrumented. Keys still at 0 get synthesized overrides, so each instance must handle
     * exactly one class.
     */
    private HashMap<String, Integer> maps = new HashMap<String, Integer>();


    public AdapterThread(final ClassVisitor cv, URLClassLoader ucl) {
        // Tree-API subclasses must pass an explicit API level to the `ClassNode` constructor.
        super(ASM9);
        this.cv = cv;
        this.ucl = ucl;
        initMaps();
    }

    private void initMaps() {

        maps.put("start", 0);
        maps.put("run", 0);
    }

    @Override
    public void visitEnd() {
        // Only the direct superclass is compared, so a class extending a `Thread` subclass falls
        // through to the interface check.
        if (superName != null && superName.equals(THREADOBJECT)) {
            for (MethodNode mn : methods) {
                instruClassThread(mn, ucl);
            }
            // Runs after the loop so that `maps` already records which overrides exist.
            injectWholeMethods();
        } else if (superName != null && superName.equals(ASYNCTASKOBJECT)) {
            for (MethodNode mn : methods) {
                instruClassAsyncTask(mn, ucl);
            }
        } else if (interfaces != null && !interfaces.isEmpty() && (interfaces.contains(RUNNABLEOBJECT))) {
            LogUtils.ILog("Runnable Inject Method Name : ----------> interfaces Runnable.");
            for (MethodNode mn : methods) {
                instruClassRunnable(mn, ucl);
            }
        }
        // Without this replay, the buffered class, instrumented or not, would never reach the next
        // visitor.
        accept(cv);
    }

    public void instruClassThread(MethodNode mn, URLClassLoader ucl) {
        // The `()V` checks below accept only true overrides of `Thread.start`/`run`; overloads
        // with other descriptors are left alone.
        if (maps.containsKey(mn.name)) {
            if (mn.name.equals("start") && mn.desc.equals("()V")) {
                // Inserting a list with no anchor puts it at the very start of the method. `start`
                // passes `this` to the hook and gets no end hook.
                mn.instructions.insert(addStartMethod(true));
                maps.put(mn.name, 1);
                LogUtils.ILog("Thread Inject Method Name : ----------> instruClassThread start");
            } else if (mn.name.equals("run") && mn.desc.equals("()V")) {
                mn.instructions.insert(addStartMethod(false));
                Iterator<AbstractInsnNode> j = mn.instructions.iterator();
                while (j.hasNext()) {
                    AbstractInsnNode in = j.next();
                    int op = in.getOpcode();
                    // `IRETURN` through `RETURN` are the six contiguous return opcodes, so every
                    // exit point, including `ATHROW`, is matched.
                    if ((op >= Opcodes.IRETURN && op <= Opcodes.RETURN) || op == Opcodes.ATHROW) {
                        // Inserting after the previous instruction places the hook directly before
                        // the exit. The hook pushes two strings that its call consumes, so a
                        // return value already on the stack is untouched. For example, `ALOAD 1;
                        // ARETURN` becomes `ALOAD 1; LDC; LDC; INVOKESTATIC; ARETURN`.
                        mn.instructions.insert(in.getPrevious(), addEndMethod("java.lang.Thread", "run"));
                    }
                }
                LogUtils.ILog("Thread Inject Method Name : ----------> instruClassThread run");
                maps.put(mn.name, 1);
            }
        }
    }

    /**
     * Any descriptor is accepted, so the typed override is the one hooked, reported under the
     * fixed names `android.os.AsyncTask`/`doInBackground`.
     */
    public void instruClassAsyncTask(MethodNode mn, URLClassLoader ucl) {
        // The bridge method the compiler adds for typed arguments only calls the typed one, which
        // reports the run itself.
        if (mn.name.equals("doInBackground") && (mn.access & ACC_BRIDGE) == 0) {
            mn.instructions.insert(addStartMethod(false));
            Iterator<AbstractInsnNode> j = mn.instructions.iterator();
            while (j.hasNext()) {
                AbstractInsnNode in = j.next();
                int op = in.getOpcode();
                if ((op >= Opcodes.IRETURN && op <= Opcodes.RETURN) || op == Opcodes.ATHROW) {
                    mn.instructions.insert(in.getPrevious(), addEndMethod("android.os.AsyncTask", "doInBackground"));
                }
            }
        }
    }

    public void instruClassRunnable(MethodNode mn, URLClassLoader ucl) {

        // Matches `run` by name alone, whatever its descriptor.
        if (mn.name.equals("run")) {
            mn.instructions.insert(addStartMethod(false));
            Iterator<AbstractInsnNode> j = mn.instructions.iterator();
            while (j.hasNext()) {
                AbstractInsnNode in = j.next();
                int op = in.getOpcode();
                if ((op >= Opcodes.IRETURN && op <= Opcodes.RETURN) || op == Opcodes.ATHROW) {
                    mn.instructions.insert(in.getPrevious(), addEndMethod("java.lang.Runnable", "run"));
                }
            }
        }
    }

    /**
     * For each entry still at 0, builds a body of start hook, a call into `Thread`'s own method on
     * `this`, an end hook (for `run` only), and `RETURN`. The new method is then appended to the
     * class.
     */
    private void injectWholeMethods() {
        LogUtils.ILog("Thread Inject Method Name : ----------> injectWholeMethods");
        for (Map.Entry<String, Integer> e : maps.entrySet()) {
            if (e.getValue() != 1) {
                MethodNode mv = null;
                String metName = e.getKey();
                LogUtils.ILog("Thread Inject Method Name : ----------> injectWholeMethods " + metName);
                if (metName.equals("start")) {
                    // The synthesized `start` is public and synchronized, like the `Thread.start`
                    // it overrides.
                    mv = new MethodNode(ACC_PUBLIC + ACC_SYNCHRONIZED, metName, "()V", null, null);
                    mv.instructions.add(addStartMethod(true));
                } else if (metName.equals("run")) {
                    mv = new MethodNode(ACC_PUBLIC, metName, "()V", null, null);
                    mv.instructions.add(addStartMethod(false));
                }
                if (mv != null) {
                    //增加引用
                    mv.instructions.add(new VarInsnNode(ALOAD, 0));
                    // `INVOKESPECIAL` calls the superclass implementation without virtual
                    // dispatch. This method only runs when the direct superclass is `Thread`, so
                    // that is the right target.
                    mv.instructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, THREADOBJECT, metName, "()V"));
                    if (metName.equals("run")) {
                        mv.instructions.add(addEndMethod("java.lang.Thread", "run"));
                    }
                    mv.instructions.add(new InsnNode(Opcodes.RETURN));
                    methods.add(mv);
                    LogUtils.ILog("Thread Inject Method Name : ----------> injectWholeMethods " + metName + " ----1");
                }
            }
        }
    }

    /**
     * 尝试代码为 Thread a = new Thread(){ public void run(){ .... } };
     */
    public boolean instruThread(MethodNode mn, URLClassLoader ucl) {
        AbstractInsnNode ain;
        int i = 0;

        // For each `Thread` constructor call, this walks backward to the nearest `NEW Thread`
        // followed by `DUP`. It then retargets both instructions to `THREADOWNER` and adds two
        // `String` arguments.
        for (i = 0; i < mn.instructions.size(); i++) {
            ain = mn.instructions.get(i);
            if (!(ain instanceof MethodInsnNode)) {
                continue;
            }
            MethodInsnNode min = (MethodInsnNode) ain;
            if (!(min.name.equals("<init>") && min.owner.replace(".", "/").equals(THREADOBJECT))) {
                continue;
            }
            LogUtils.ILog("Thread Inject Method Name : ----------> " + min.name + " ----- " + min.desc + " ---- " + min.owner);
            for (int j = i - 1; j >= 0; j--) {
                AbstractInsnNode ain1 = mn.instructions.get(j);
                if (!(ain1 instanceof TypeInsnNode)) {
                    continue;
                }
                TypeInsnNode tin = (TypeInsnNode) ain1;
                if (!(tin.getOpcode() == Opcodes.NEW && tin.desc.equals(THREADOBJECT))) {
                    continue;
                }
                //new operator check.
                AbstractInsnNode ain2 = ain1.getNext();
                if (!(ain2 instanceof InsnNode && ain2.getOpcode() == Opcodes.DUP)) {
                    continue;
                }

                //将NEW ---------java/lang/Thread owner 替换
                tin.desc = THREADOWNER;
                //替换 java/lang/Thread---------> com/ixnodor/agent/app/mobile/g2/IxnodorBaseThread
                min.owner = THREADOWNER;
                //增加ldc  类名 ----> java.lang.Thread

                InsnList il = new InsnList();
                il.add(new LdcInsnNode("java.lang.Thread"));
                il.add(new LdcInsnNode("run"));
                // The two constants go right before the constructor call, after its original
                // arguments, which matches the extended descriptor.
                mn.instructions.insert(ain.getPrevious(), il);
                //Thread方法描述替换
                min.desc = min.desc.replace(")", "Ljava/lang/String;Ljava/lang/String;)");
                LogUtils.ILog("Thread Inject Method Name : ----------> 1");
                mn.maxStack += 4;
                // The two inserted constants shifted the constructor call two slots later. This
                // step keeps the outer loop from visiting the same call again.
                i += 2;
                break;
            }
        }
        return false;
    }

    /**
     * A new list is built per call because inserting an `InsnList` moves its nodes into the target
     * and empties it, so one list cannot be reused. With `withThis`, the hook receives the current
     * object through the `(Ljava/lang/Object;)V` overload.
     */
    public InsnList addStartMethod(boolean withThis) {
        InsnList il = new InsnList();
        if (withThis) {
            il.add(new VarInsnNode(ALOAD, 0));
            il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/ixnodor/agent/app/mobile/events/MobileDispatcher",
                    "IxnodorThreadStart", "(Ljava/lang/Object;)V"));
        } else {
            il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/ixnodor/agent/app/mobile/events/MobileDispatcher",
                    "IxnodorThreadStart", "()V"));
        }
        return il;
    }

    /**
     * Names are passed in dotted form as string constants. The sequence leaves the operand stack
     * as it found it.
     */
    public InsnList addEndMethod(String classname, String methodname) {
        InsnList il = new InsnList();

        il.add(new LdcInsnNode(classname));
        il.add(new LdcInsnNode(methodname));
        il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/ixnodor/agent/app/mobile/events/MobileDispatcher",
                "IxnodorThreadEnd", "(Ljava/lang/String;Ljava/lang/String;)V"));
        return il;
    }

}
