/*
 * Rewrites app Fragment classes during a tree-based ASM pass. visitEnd first decides from the
 * class name and its direct superclass whether the class is an app Fragment; if it is not, the
 * class is passed on unchanged. For a matching class, each existing onCreate, onStart, onStop or
 * onDestroy method gets a static enter call at its start. It also gets an exit call, given the
 * instance and the method name, before each return or throw. Any of these lifecycle methods the
 * class lacks is added as a public method that calls the superclass version between the same enter
 * and exit calls, and the modified tree is then written to the held ClassVisitor.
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

/**
 * 修改Fragment的类，在4个Fragment生命周期方法前后添加内容
 */
public class AdapterFragment extends ClassNode implements Opcodes {
    /**
     * Framework Fragment types, keyed by internal name; only key presence is checked, so the
     * Integer values are never read.
     */
    private static HashMap<String, Integer> extendsMap = new HashMap<>(8);
    /**
     * Support-library Fragment types, including the v7 AppCompatDialogFragment; used the same way
     * as extendsMap.
     */
    private static HashMap<String, Integer> extendsV4Map = new HashMap<>(8);
    // 我们需要注入的Fragment的生命周期方法，先初始化设置全部为没找到（1）的状态，等待修改
    private void resetLifeCycleMethods(Map<String, Integer> lifeCycleMethods){
        // Keys are matched against MethodNode names only, so a method with one of these names but
        // another descriptor also counts as found.
        lifeCycleMethods.put("onCreate", 1);  // (Landroid/os/Bundle;)V
        lifeCycleMethods.put("onStart", 1);  // ()V
        lifeCycleMethods.put("onStop", 1);  // ()V
        lifeCycleMethods.put("onDestroy", 1);  // ()V
    }
    static {
        // Only the direct superclass is compared against these names, so a class two levels below
        // a listed Fragment is not treated as one.
        extendsMap.put("android/app/Fragment", 1);
        extendsV4Map.put("android/support/v4/app/Fragment", 1);

        extendsMap.put("android/app/ListFragment", 1);
        extendsV4Map.put("android/support/v4/app/ListFragment", 1);

        extendsMap.put("android/app/DialogFragment", 1);
        extendsV4Map.put("android/support/v4/app/DialogFragment", 1);
        extendsV4Map.put("android/support/v7/app/AppCompatDialogFragment", 1);
    }

    /**
     * 持有类
     */
    private ClassVisitor classVisitor;
    private URLClassLoader urlClassLoader;
    /**
     * Returns false for the listed library classes themselves, so they are never rewritten, and
     * true only when the direct superclass is listed; for example a class extending
     * android/support/v4/app/Fragment passes, but a class extending that class does not.
     */
    private boolean isFragment() {
        if(extendsMap.containsKey(this.name)) // excludes android fragments
        {
            return false;
        }
        if(extendsV4Map.containsKey(this.name)) // excludes android.support.v4 fragments
        {
            return false;
        }
        if(extendsMap.containsKey(this.superName)) // includes other fragments
        {
            return true;
        }
        if(extendsV4Map.containsKey(this.superName)) // includes support.v4 fragments
        {
            return true;
        }
        return false;
    }
    /**
     * 构造
     * @param classVisitor 类
     */
    public AdapterFragment(ClassVisitor classVisitor, URLClassLoader classLoader) {
        // ASM9 is the API level given to the tree ClassNode; the class contents arrive through the
        // visit calls made before visitEnd.
        super(ASM9);
        this.classVisitor = classVisitor;
        this.urlClassLoader = classLoader;
    }

    /**
     * 访问结束，在这里处理修改类
     */
    @Override
    public void visitEnd() {
        // Non-Fragment classes are forwarded unchanged, so the downstream visitor still receives
        // every class.
        if(!isFragment())
        {
            accept(classVisitor);
            return;
        }
        // A fresh map for each class, so found state from one class never carries into the next.
        Map<String, Integer> lifeCycleMethods = new HashMap<String, Integer>(6);
        resetLifeCycleMethods(lifeCycleMethods); // set lifeCycleMethods map to init value.
        for (MethodNode node : methods) {
            if(lifeCycleMethods.containsKey(node.name)){
                lifeCycleMethods.put(node.name, 0);  // 找到生命周期方法，0表示已找到
                insertLifeMethod(node);
                node.visitMaxs(0, 0);
            }
        }
        // 完成后检查有没有不存在的方法，如果有则使用注入方法注入
        injectWholeMethods(lifeCycleMethods);

        accept(classVisitor);
    }

    /**
     * 方法内插入代码，主要进出日志
     */
    private void insertLifeMethod(MethodNode node){
        InsnList temp0 = new InsnList();
        // insert with a single list puts the enter call ahead of every existing instruction of the
        // method.
        temp0.add(new MethodInsnNode(INVOKESTATIC, "com/cloudwise/agent/app/mobile/g2/FragmentInjector", "enterFragmentEvent","()V"));
        node.instructions.insert(temp0);
        Iterator<AbstractInsnNode> iterator = node.instructions.iterator();
        while (iterator.hasNext()) {
            AbstractInsnNode insn = iterator.next();
            int op = insn.getOpcode();
            // IRETURN through RETURN covers every return opcode; ATHROW adds an explicit throw,
            // but not an exception that propagates out of a called method.
            if (op >= IRETURN && op <= RETURN || op == ATHROW) {
                InsnList lt = new InsnList();
                lt.add(new VarInsnNode(ALOAD, 0));
                lt.add(new LdcInsnNode(node.name));
                String desc = "(Ljava/lang/Object;Ljava/lang/String;)V";
                lt.add(new MethodInsnNode(INVOKESTATIC, "com/cloudwise/agent/app/mobile/g2/FragmentInjector", "exitFragmentEvent", desc));
                // getPrevious is never null here, because the enter call was already placed at the
                // head; the block lands just before insn, which the iterator has already passed,
                // so the new nodes are not visited again.
                node.instructions.insert(insn.getPrevious(), lt);
            }
        }
        // Added once per method, however many exit blocks were inserted.
        node.maxStack+=4; // 不作检查，固定加大栈宽4
    }
    /**
     * 检查并增加其他生命周期方法
     */
    private void injectWholeMethods(Map<String, Integer> lifeCycleMethods){
        Iterator<Map.Entry<String, Integer>> iterator = lifeCycleMethods.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> entry = iterator.next();
            // Each key still at 1 gets exactly one added method.
            if(entry.getValue()==0) // 已处理过的方法
                continue;
            insertActivityLifeCycleMethod(entry.getKey());
        }
    }
    /**
     * 新增不存在的生命周期方法，调用父类方法并加入进出日志
     */
    private void insertActivityLifeCycleMethod(String methodName){
        // ASM internal names are already slash-separated; the result is the owner for the
        // INVOKESPECIAL super call.
        String superClassName=this.superName.replace('.','/');
        String methodDesc="()V";
        if(methodName.equals("onCreate"))
        {
            methodDesc="(Landroid/os/Bundle;)V";
        }

        // Example: for a missing onStart the body becomes the enter call, ALOAD 0, INVOKESPECIAL
        // superName.onStart()V, the exit block from instru, then RETURN.
        MethodNode newMethod = new MethodNode(ACC_PUBLIC, methodName, methodDesc, null, null);
        newMethod.instructions.add(new MethodInsnNode(INVOKESTATIC, "com/cloudwise/agent/app/mobile/g2/FragmentInjector", "enterFragmentEvent","()V"));
        newMethod.instructions.add(new VarInsnNode(ALOAD, 0));
        if(methodName.equals("onCreate"))  // 只有onCreate方法有 Bundle参数
        {
            // Slot 1 holds the Bundle argument, since slot 0 is this in the public instance
            // method.
            newMethod.instructions.add(new VarInsnNode(ALOAD, 1));
        }
        newMethod.instructions.add(new MethodInsnNode(INVOKESPECIAL, superClassName, methodName, methodDesc));
        InsnList lt = instru(methodName);
        newMethod.instructions.add(lt);
        newMethod.instructions.add(new InsnNode(RETURN));
        this.methods.add(newMethod);
    }
    /**
     * 方法内插入日志的结束方法
     */
    private InsnList instru(String methodName) {
        InsnList lt = new InsnList();
        lt.add(new VarInsnNode(ALOAD, 0));
        lt.add(new LdcInsnNode(methodName));
        String desc = "(Ljava/lang/Object;Ljava/lang/String;)V";

        lt.add(new MethodInsnNode(INVOKESTATIC, "com/cloudwise/agent/app/mobile/g2/FragmentInjector", "exitFragmentEvent", desc));

        return lt;
    }
}
