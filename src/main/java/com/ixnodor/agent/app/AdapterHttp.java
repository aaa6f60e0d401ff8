/*
 * Logs the name of each visited class and each of its methods, then hands every method to
 * InstruHelper.instruHttp with the held class loader. When that call reports a change, the
 * method's max stack is raised by 4. The class is then written to the held ClassVisitor whether or
 * not anything changed.
 */
package com.ixnodor.agent.app;

import depends.org.objectweb.asmcloudwise.ClassVisitor;
import depends.org.objectweb.asmcloudwise.Opcodes;
import depends.org.objectweb.asmcloudwise.tree.ClassNode;
import depends.org.objectweb.asmcloudwise.tree.MethodNode;

import java.net.URLClassLoader;

public class AdapterHttp extends ClassNode implements Opcodes {

    /**
     * 持有类
     */
    private ClassVisitor classVisitor;
    private URLClassLoader urlClassLoader;

    /**
     * 构造
     * @param classVisitor 类
     */
    public AdapterHttp(ClassVisitor classVisitor, URLClassLoader classLoader) {
        super(ASM9);
        this.classVisitor = classVisitor;
        this.urlClassLoader = classLoader;
    }

    /**
     * 访问结束，在这里处理修改类
     */
    @Override
    public void visitEnd() {
        LogUtils.ILog("HTTP Class Name : ----------> "+this.name);
        for (MethodNode node : methods) {
            LogUtils.ILog("HTTP Method Name : ----------> "+node.name);
            // instruHttp may edit the method's instructions; its boolean result only decides the
            // stack increase.
            if(InstruHelper.instruHttp(node, urlClassLoader))
            {
                node.maxStack+=4;
            }
        }

        accept(classVisitor);
    }

}
