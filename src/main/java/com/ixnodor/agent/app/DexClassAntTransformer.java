/*
 * Java agent transformer for an Ant-driven Android build that chains itself into dx. On
 * construction it reads the agent jar path from ANT_OPTS and, if that file exists, maps three
 * internal class names to adapter factories. transform rewrites only mapped classes. Ant's
 * preDexLibraries then calls setInstrumentationFlag with its inputs, and ProcessBuilder.start()
 * calls setAgent, which adds this agent to a dx command. In that dx process, processClass hands
 * each class to InjectManager.agentInject. InjectManager.isInject is the shared switch: AntAgent
 * and setInstrumentationFlag both set it, and transform does nothing while it is false.
 */
package com.ixnodor.agent.app;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.net.URISyntaxException;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;

public class DexClassAntTransformer implements ClassFileTransformer {
    /**
     * Keyed by internal slash-separated class names, the form transform receives. It is rebuilt on
     * each AntAgent call that finds the jar, and stays null if the first call does not.
     */
    private Map<String, ClassVisitorFactory> classVisitors;
    private static final String AGENT_JAR_NAMES = "ixnodor-mobile-distribute";
    private static final String XML_NAME = "ixnodor-mobile.xml";
    /**
     * Static so that setAgent, called from injected code, can read the path that AntAgent derived.
     */
    public static String agentJarPath = "";
    public static final String TIP = "then exit injection.";
    /**
     * Set by setInstrumentationFlag and read by setAgent. It stays null until an input jar
     * matching AGENT_JAR_NAMES is found, or if that jar's grandparent directory cannot be
     * resolved.
     */
    public static String projectRootPath = null;

    public DexClassAntTransformer() throws URISyntaxException {

        AntAgent();
    }

    /**
     * Sets up Ant-mode logging, then derives agentJarPath. A null path turns injection off and
     * leaves classVisitors as it was.
     */
    public void AntAgent() {
        LogUtils.setPluginMode(LogUtils.PluginMode.Ant);
        LogUtils.setNewFile(true);
        LogUtils.initLogConfig();
        agentJarPath = getAntOpts();

        if (agentJarPath != null) {
            InjectManager.isInject = true;
            if (classVisitors != null) {
                classVisitors.clear();
            }
            classVisitors = new HashMap<String, ClassVisitorFactory>();
            classVisitors.put("com/android/dx/command/dexer/Main", new DexMainFactory(true));
            // Anonymous factory with the retransform flag false; the other two factories pass
            // true.
            classVisitors.put("com/android/ant/DexExecTask", new ClassVisitorFactory(false) {
                @Override
                public ClassAdapter create(final ClassVisitor cv) {

                    return new AntAdapter(cv);
                }
                });
            classVisitors.put("java/lang/ProcessBuilder", new ProcessBuilderFactory(true));


        } else {
            InjectManager.isInject = false;

        }

    }


    /**
     * Returns ANT_OPTS as a file path after removing "-javaagent:" and double quotes and
     * converting both slash kinds to File.separator. It returns null if the variable is unset, the
     * file is missing or anything throws. Example: -javaagent:"C:/lib/agent.jar" becomes
     * C:\lib\agent.jar on Windows. Any other text in the variable stays in the path given to the
     * exists check.
     */
    public String getAntOpts() {
        String opts = null;
        try {

            opts = System.getenv("ANT_OPTS");

            if (opts == null) {
                LogUtils.Log("ANT_OPTS Environment variable does not exist, " + TIP, true);
                return opts;
            }
            opts = opts.replace("-javaagent:", "");
            opts = opts.replace("\"", "");

            LogUtils.Log("ANT_OPTS : " + opts, true);
            opts = opts.replace("\\", File.separator);
            opts = opts.replace("/", File.separator);

            File f = new File(opts);
            if (f.exists()) {
                return opts;
            } else {
                LogUtils.Log("ixnodor-mobile-obfus-xxx.jar file does not exist, " + TIP, true);
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.Log("getAntOpts -------- exception : " + e.toString() + ", " + TIP, true);
            return null;
        }


    }

    /**
     * Returning null tells the instrumentation framework to keep the class bytes as they are. That
     * happens for unmapped classes, while injection is off, and when rewriting throws.
     */
    @Override
    public byte[] transform(ClassLoader classLoader, String className, Class<?> clazz, ProtectionDomain protectionDomain, byte[] bytes)
            throws IllegalClassFormatException {

        if (InjectManager.isInject && classVisitors != null && !classVisitors.isEmpty()) {
            ClassVisitorFactory factory = classVisitors.get(className);
            // 找到相应的类
            if (factory != null) {
                LogUtils.Log("transform -------- className : " + className, true);
                try {
                    ClassReader reader = new ClassReader(bytes);
                    ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
                    ClassAdapter adapter = factory.create(cw);
                    reader.accept(adapter, 0);
                    return cw.toByteArray();
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.Log("transform -------- Exception : " + e.toString(), true);
                    return null;
                }
            }
        }
        return null;
    }


    class DexMainFactory extends ClassVisitorFactory {

        public DexMainFactory(boolean retransformOkay) {
            super(retransformOkay);
        }

        @Override
        public ClassAdapter create(final ClassVisitor cv) {

            return new DexMainAdapter(cv);
        }

    }

    /**
     * Wraps every method named processClass; desc is not checked, so all overloads of that name
     * get the hook.
     */
    class DexMainAdapter extends ClassAdapter {
        public DexMainAdapter(ClassVisitor cv) {
            super(cv);

        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
            // 找到相应的方法
            if ("processClass".equals(name)) {
                LogUtils.Log("DexMainAdapter -------- method: " + name, true);
                mv = new ProcessClassMethodVisitor(cv, mv, access, name, desc);
            }
            return mv;
        }


    }

    class ProcessClassMethodVisitor extends BaseMethodVisit {
        private int access;
        private String desc;
        private ClassVisitor cw;

        public ProcessClassMethodVisitor(ClassVisitor cw, MethodVisitor mv, int access, String name, String desc) {
            super(mv, name);
            this.access = access;
            this.desc = desc;
            this.cw = cw;
        }

        /**
         * At method entry this passes local slots 0 and 1 to InjectManager.agentInject and stores
         * the returned array back in slot 1. The descriptor needs slot 0 to hold a String and slot
         * 1 a byte[], which fits a static processClass whose first two parameters have those
         * types.
         */
        @Override
        protected void onMethodEnter() {
            if (name.equals("processClass")) {
                LogUtils.Log("ProcessClassthodVisitor Begin...", true);
                // 用 InjectManager.agentInject 的结果替换第二个参数
                mv.visitVarInsn(ALOAD, 0);
                mv.visitVarInsn(ALOAD, 1);
                mv.visitMethodInsn(INVOKESTATIC, "com/ixnodor/agent/app/InjectManager", "agentInject", "(Ljava/lang/String;[B)[B");
                mv.visitVarInsn(ASTORE, 1);
                LogUtils.Log("ProcessClassthodVisitor Success.", true);
            }
        }
    }

    class ProcessBuilderFactory extends ClassVisitorFactory {

        public ProcessBuilderFactory(boolean retransformOkay) {
            super(retransformOkay);
        }

        @Override
        public ClassAdapter create(final ClassVisitor cv) {

            return new ProcessBuilderAdapter(cv);
        }

    }

    class ProcessBuilderAdapter extends ClassAdapter {
        public ProcessBuilderAdapter(ClassVisitor cv) {
            super(cv);

        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
            // 找到相应的方法
            // The public start() alone, not the private start(Redirect[]) that it calls.
            if ("start".equals(name) && "()Ljava/lang/Process;".equals(desc)) {
                LogUtils.Log("ProcessBuilderAdapter -------- method : " + name, true);
                mv = new StartMethodVisitor(cv, mv, access, name, desc);
            }
            return mv;
        }


    }

    class StartMethodVisitor extends BaseMethodVisit {
        private int access;
        private String desc;
        private ClassVisitor cw;

        public StartMethodVisitor(ClassVisitor cw, MethodVisitor mv, int access, String name, String desc) {
            super(mv, name);
            this.access = access;
            this.desc = desc;
            this.cw = cw;
        }

        /**
         * At the start of start(), this reads the command field of this ProcessBuilder and passes
         * the live list to setAgent. Elements that setAgent inserts are therefore part of the
         * command that start then launches.
         */
        @Override
        protected void onMethodEnter() {
            LogUtils.Log("StartMethodVisitor Begin...", true);

            mv.visitVarInsn(ALOAD, 0);
            mv.visitFieldInsn(GETFIELD, "java/lang/ProcessBuilder", "command", "Ljava/util/List;");
            mv.visitMethodInsn(INVOKESTATIC, "com/ixnodor/agent/app/DexClassAntTransformer", "setAgent", "(Ljava/util/List;)V", false);

            LogUtils.Log("StartMethodVisitor Success.", true);
        }
    }

    class AntAdapter extends ClassAdapter {
        public AntAdapter(ClassVisitor cv) {
            super(cv);

        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
            // 找到相应的方法
            if ("preDexLibraries".equals(name)) {
                LogUtils.Log("Antdapter -------- method : " + name, true);
                mv = new AgentCheckMethodVisitor(cv, mv, access, name, desc);
            }
            return mv;
        }


    }

    class AgentCheckMethodVisitor extends BaseMethodVisit {
        private int access;
        private String desc;
        private ClassVisitor cw;

        public AgentCheckMethodVisitor(ClassVisitor cw, MethodVisitor mv, int access, String name, String desc) {
            super(mv, name);
            this.access = access;
            this.desc = desc;
            this.cw = cw;
        }

        /**
         * Loads local slot 1, the first parameter of an instance method, and calls
         * setInstrumentationFlag, so the input list is checked before preDexLibraries runs its own
         * body.
         */
        @Override
        protected void onMethodEnter() {
            LogUtils.Log("AgentCheckmethodVisitor Begin...", true);

            mv.visitVarInsn(ALOAD, 1);
            mv.visitMethodInsn(INVOKESTATIC, "com/ixnodor/agent/app/DexClassAntTransformer", "setInstrumentationFlag", "(Ljava/util/List;)V");

            LogUtils.Log("AgentCheckmethodVisitor Success.", true);
        }
    }


    /**
     * Turns injection off, then back on only if an input's lower-cased file name contains
     * AGENT_JAR_NAMES; the first match wins, and null or empty inputs leave it off. Example:
     * /proj/libs/ixnodor-mobile-distribute-2.jar sets projectRootPath to /proj. If the file has no
     * grandparent, getParentFile() returns null and the next call throws. projectRootPath is then
     * left null while isInject stays true.
     */
    public static void setInstrumentationFlag(List<File> inputs) {

        LogUtils.Log("Start check ixnodor-mobile-distribute-xxx.jar file...", true);
        InjectManager.isInject = false;
        if (inputs != null && !inputs.isEmpty()) {
            File file = null;
            for (int i = 0; i < inputs.size(); i++) {
                file = inputs.get(i);
                LogUtils.Log("inputs ------------------ " + file.getAbsolutePath(), true);
                if (file.getName().toLowerCase().contains(AGENT_JAR_NAMES)) {
                    LogUtils.Log("ixnodor-mobile-distribute-xxx.jar check success.", true);
                    InjectManager.isInject = true;
                    try {
                        // 获取项目根目录
                        projectRootPath = file.getParentFile().getParentFile().getAbsolutePath();
                        LogUtils.Log("Project root path : " + projectRootPath, true);
                        break;
                    } catch (Exception ex) {
                        projectRootPath = null;
                        break;
                    }
                }
            }
        }

        if (!InjectManager.isInject) {
            LogUtils.Log("ixnodor-mobile-distribute-xxx.jar file does not exist, " + TIP, true);
        }

    }


    /**
     * When an element contains "dx", such as a path ending in dx, this inserts "-Jjavaagent:" plus
     * agentJarPath as the second element. It returns at once, so the for-each loop never continues
     * over a list it has just changed. A trimmed element equal to "apk" starts the symbol upload
     * when projectRootPath is set, but only if it comes before any dx match. Exceptions are
     * printed and swallowed, so start goes on.
     */
    public static void setAgent(List<String> command) {
        try {

            for (String str : command) {
                LogUtils.Log("setAgent command : " + str, true);

                if (str.contains("dx")) {

                    String javaagentString = "-Jjavaagent:" + agentJarPath;
                    command.add(1, javaagentString);
                    LogUtils.Log("agent start.", true);
                    return;
                }

                if (str.trim().equals("apk")&&projectRootPath!=null) {

                    UploadSymbolFileManager.executeAntUploadTask(projectRootPath);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
