/*
 * Checks the bytecode passes one by one. Each test feeds a compiled fixture class through apply,
 * with a factory that wraps the next class visitor in a pass. It then parses the result back with
 * node and compares the calls or members it finds with the ones the pass is expected to inject.
 * The fragment, try-catch, async-task, WebView and setClasspath passes are judged on their output,
 * while helperRules calls AsmMorphHelper, IxnodorField and AdapterCheckout directly. The head
 * helper turns one method's instructions into short strings, so that a whole injected argument
 * sequence can be compared as a single list.
 */
package com.ixnodor.agent.app;

import static com.ixnodor.agent.app.Bytecode.G2;
import static com.ixnodor.agent.app.Bytecode.apply;
import static com.ixnodor.agent.app.Bytecode.assertCalls;
import static com.ixnodor.agent.app.Bytecode.calls;
import static com.ixnodor.agent.app.Bytecode.fixture;
import static com.ixnodor.agent.app.Bytecode.method;
import static com.ixnodor.agent.app.Bytecode.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/** The passes that a Gradle plugin applies itself: ClassReader, the pass, ClassWriter. */
public class LibraryPassesTest {
    /**
     * Owner of the static enterFragmentEvent and exitFragmentEvent calls that the fragment test
     * looks for.
     */
    static final String FRAGMENT = G2 + "FragmentInjector";
    /**
     * Type of the _trace field the async-task pass adds, and owner of the enterTrace and exitTrace
     * calls expected in doInBackground.
     */
    static final String TRACE = "com/ixnodor/agent/app/mobile/g2/Ixnodor_trace";
    /**
     * Superclass the WebView passes are expected to give the Client fixture; its constructor and
     * onPageFinished super calls must be aimed at this class too.
     */
    static final String CW_CLIENT = "com/ixnodor/agent/app/mobile/delegate/CWWebViewClient";

    @Test
    public void fragmentLifecycleIsReportedAndMissingMethodsAreAdded() throws Exception {
        ClassNode frag = node(apply(fixture("Frag"), cv -> new AdapterFragment(cv, null)));
        // The expected calls are listed in order: the enter call before the super call and the
        // exit call after it. onCreate's super call takes a Bundle, unlike the three callbacks in
        // the loop below.
        assertCalls(frag, "onCreate", "static " + FRAGMENT + ".enterFragmentEvent()V",
                "special android/app/Fragment.onCreate(Landroid/os/Bundle;)V",
                "static " + FRAGMENT + ".exitFragmentEvent(Ljava/lang/Object;Ljava/lang/String;)V");
        // Each no-argument callback is held to the same enter, super, exit sequence, with ()V as
        // the super call's descriptor.
        for (String name : new String[] { "onStart", "onStop", "onDestroy" }) {
            assertCalls(frag, name, "static " + FRAGMENT + ".enterFragmentEvent()V", "special android/app/Fragment." + name + "()V",
                    "static " + FRAGMENT + ".exitFragmentEvent(Ljava/lang/Object;Ljava/lang/String;)V");
        }

        // The framework Fragment class itself is the negative case and must come out with no call
        // to FRAGMENT. getResourceAsStream gives null when the class is not on the test classpath,
        // and the test then fails with a NullPointerException rather than an assertion.
        byte[] framework = LibraryPassesTest.class.getResourceAsStream("/android/app/Fragment.class").readAllBytes();
        ClassNode untouched = node(apply(framework, cv -> new AdapterFragment(cv, null)));
        // Collects the calls of every method of the class and requires that none of them mentions
        // FRAGMENT.
        assertTrue(untouched.methods.stream().flatMap(m -> calls(untouched, m.name).stream()).noneMatch(c -> c.contains(FRAGMENT)));
    }

    @Test
    public void printStackTraceOfAListedExceptionIsReportedFirst() throws Exception {
        // Read as a class compiled without debug info, where report's code starts with the load of the exception.
        ClassNode calls = node(apply(fixture("Calls"), depends.org.objectweb.asmcloudwise.ClassReader.SKIP_DEBUG, cv -> new AdapterTryCatch(cv, null)));
        // The hook the try-catch pass is expected to insert ahead of printStackTrace on the
        // IOException.
        String caught = "static com/ixnodor/agent/app/intercept/InterceptHelper.caughtException(Ljava/lang/Throwable;)V";
        // In caught, the guarded calls openStream and close come first, and the hook sits directly
        // before printStackTrace in the handler.
        assertCalls(calls, "caught", "java/net/URL.openStream()Ljava/io/InputStream;", "java/io/InputStream.close()V", caught,
                "java/io/IOException.printStackTrace()V");
        // In report, the hook must be the very first call, ahead of the only other call,
        // printStackTrace.
        assertCalls(calls, "report", caught, "java/io/IOException.printStackTrace()V");
    }

    @Test
    public void asyncTasksAreTraced() throws Exception {
        ClassNode task = node(apply(fixture("Task"), cv -> new AdapterAsyncTask(cv, null)));
        assertTrue(task.interfaces.contains("com/ixnodor/agent/app/mobile/g2/Ixnodor_Interface"));
        assertTrue(task.fields.stream().anyMatch(f -> f.name.equals("_trace") && f.desc.equals("L" + TRACE + ";")));
        // Instruction 2 of the setter must be PUTFIELD: after ALOAD 0 and ALOAD 1 comes the store
        // into _trace.
        assertEquals(Opcodes.PUTFIELD, method(task, "setCloudwiaseTrace", "(L" + TRACE + ";)V").instructions.get(2).getOpcode());
        assertCalls(task, "doInBackground", TRACE + ".enterTrace()V", TRACE + ".exitTrace(Ljava/lang/String;Ljava/lang/String;)V");

        // This pass works on the caller side. In task the expected call is a static
        // AsyncTaskInjector.execute that takes the AsyncTask and an Object array and returns an
        // AsyncTask.
        ClassNode calls = node(apply(fixture("Calls"), cv -> new AsyncTaskInstrumenter(cv, null)));
        assertCalls(calls, "task", "static " + G2 + "AsyncTaskInjector.execute(Landroid/os/AsyncTask;[Ljava/lang/Object;)Landroid/os/AsyncTask;");
    }

    @Test
    public void setClasspathHandsItsArgumentsOn() throws Exception {
        // AdapterGradle::new serves as the factory, so its constructor takes only the wrapped
        // visitor. For the (String, int, long) overload, this is slot 0, the String slot 1, the
        // int slot 2 and the long slot 3, hence ALOAD 1, ILOAD 2 and LLOAD 3, with the int and
        // long boxed by valueOf.
        ClassNode calls = node(apply(fixture("Calls"), AdapterGradle::new));
        // this, the List of the arguments, boxed, the class and the method; a static method passes "STATIC".
        assertEquals(List.of("ALOAD 0", "NEW java/util/ArrayList", "ALOAD 1", "ILOAD 2", "java/lang/Integer.valueOf",
                "LLOAD 3", "java/lang/Long.valueOf", "LDC com/example/app/Calls", "LDC setClasspath",
                "com/ixnodor/agent/app/llIIllIIlIIlllll._$1"),
                head(calls, "(Ljava/lang/String;IJ)V"));
        // In the static (D)V overload there is no ALOAD 0; LDC STATIC takes its place, and the
        // double in slot 0 is loaded with DLOAD 0 and boxed by Double.valueOf.
        assertEquals(List.of("LDC STATIC", "NEW java/util/ArrayList", "DLOAD 0", "java/lang/Double.valueOf",
                "LDC com/example/app/Calls", "LDC setClasspath", "com/ixnodor/agent/app/llIIllIIlIIlllll._$1"), head(calls, "(D)V"));
    }

    /** The loads, NEWs and calls of setClasspath up to the injected call, leaving out the list's own. */
    private static List<String> head(ClassNode cn, String desc) {
        List<String> seen = new ArrayList<>();
        for (AbstractInsnNode insn : method(cn, "setClasspath", desc).instructions) {
            // ASTOREs and slots of 1024 or more are left out. The opcode name is picked by its
            // offset from ILOAD, because ILOAD to ALOAD are consecutive (21 to 25); LLOAD, for
            // example, is 22 - 21 = index 1.
            if (insn instanceof VarInsnNode && insn.getOpcode() != Opcodes.ASTORE && ((VarInsnNode) insn).var < 1024) {
                seen.add(new String[] { "ILOAD", "LLOAD", "FLOAD", "DLOAD", "ALOAD" }[insn.getOpcode() - Opcodes.ILOAD] + " " + ((VarInsnNode) insn).var);
            } else if (insn instanceof TypeInsnNode) {
                // Every TypeInsnNode is recorded with the NEW prefix; the expected lists hold only
                // the ArrayList allocation.
                seen.add("NEW " + ((TypeInsnNode) insn).desc);
            } else if (insn instanceof LdcInsnNode) {
                seen.add("LDC " + ((LdcInsnNode) insn).cst);
            } else if (insn instanceof MethodInsnNode && !((MethodInsnNode) insn).owner.startsWith("java/util/")) {
                // Calls whose owner lies under java/util/ are skipped, so only the boxing valueOf
                // calls and the injected call are recorded.
                MethodInsnNode min = (MethodInsnNode) insn;
                seen.add(min.owner + "." + min.name);
                // Stops at the first call named _$1, so nothing after the injected call is
                // compared.
                if (min.name.equals("_$1")) {
                    return seen;
                }
            }
        }
        // Reaching the end without that call means nothing was injected into this overload.
        throw new AssertionError("no call injected into setClasspath" + desc);
    }

    @Test
    public void webViewClientSubclassesMoveToTheDelegate() throws Exception {
        // Both WebView passes run on the same Client fixture and face the same checks in the loop:
        // the superclass becomes CW_CLIENT, and the first call in onPageFinished and in the
        // constructor is the super call on it.
        ClassNode back = node(apply(fixture("Client"), cv -> new AdapterWebView_back(cv, null)));
        ClassNode adapter2 = node(apply(fixture("Client"), cv -> new AppClassAdapter2(cv, false, null, null)));
        for (ClassNode client : new ClassNode[] { back, adapter2 }) {
            assertEquals(CW_CLIENT, client.superName);
            assertEquals("special " + CW_CLIENT + ".onPageFinished(Landroid/webkit/WebView;Ljava/lang/String;)V", calls(client, "onPageFinished").get(0));
            assertEquals("special " + CW_CLIENT + ".<init>()V", calls(client, "<init>").get(0));
        }
        // A client it creates and the calls on another client's type still verify.
        node(apply(fixture("BridgeWebViewClient"), cv -> new AdapterWebView_back(cv, null)));
        // The output of these two is not inspected beyond being written and read back.
        node(apply(fixture("BridgeWebViewClient"), cv -> new AppClassAdapter2(cv, false, null, null)));
        // share must hold exactly these two calls: Activity.findViewById, then a static
        // CWWebViewUtil.addJavascriptInterface that takes the WebView and a String.
        assertEquals(List.of("android/app/Activity.findViewById(I)Landroid/view/View;",
                "static com/ixnodor/agent/app/mobile/delegate/CWWebViewUtil.addJavascriptInterface(Landroid/webkit/WebView;Ljava/lang/String;)V"),
                calls(node(apply(fixture("Pages"), cv -> new AdapterWebView_back(cv, null))), "share"));
    }

    @Test
    public void helperRules() throws Exception {
        // AsmMorphHelper is handed the depends.org.objectweb.asmcloudwise ClassNode, read with
        // flags 0, rather than the org.objectweb.asm tree the other tests use.
        depends.org.objectweb.asmcloudwise.tree.ClassNode activity = new depends.org.objectweb.asmcloudwise.tree.ClassNode();
        new depends.org.objectweb.asmcloudwise.ClassReader(fixture("MainActivity")).accept(activity, 0);
        assertTrue(AsmMorphHelper.extendsFrom(activity, "android/app/Activity"));
        assertTrue(AsmMorphHelper.extendsFrom(activity, "com/example/app/MainActivity"));
        assertFalse("only the direct superclass", AsmMorphHelper.extendsFrom(activity, "android/content/Context"));
        // Interfaces are matched by internal name, with $ for the nested OnClickListener.
        assertTrue(AsmMorphHelper.implemented(activity, "android/view/View$OnClickListener"));
        assertFalse(AsmMorphHelper.implemented(activity, "java/lang/Runnable"));

        // The lambda adds the field on the given visitor and returns that visitor unwrapped, so
        // the field is the only change.
        ClassNode plain = node(apply(fixture("Plain"), cv -> {
            IxnodorField.add(cv);
            return cv;
        }));
        // Access is compared with ==, so the field must be public and nothing else: not static,
        // not final. It has no constant value and carries the generic signature Map<String,
        // Object>.
        assertTrue(plain.fields.stream().anyMatch(f -> f.name.equals("ixnodorMap") && f.access == Opcodes.ACC_PUBLIC && f.value == null
                && f.desc.equals("Ljava/util/Map;") && f.signature.equals("Ljava/util/Map<Ljava/lang/String;Ljava/lang/Object;>;")));

        // Built with nulls and given its name field by hand, so isFiltered is tested on the name
        // alone, without visiting a class.
        AdapterCheckout checkout = new AdapterCheckout(null, null);
        // Filtered: android classes, com/ixnodor/agent/app even behind a prefix, and names
        // starting with com/igexin or cn/jpush.
        for (String name : new String[] { "android/app/Activity", "x/com/ixnodor/agent/app/A", "com/igexin/A", "cn/jpush/A" }) {
            checkout.name = name;
            assertTrue(name, checkout.isFiltered());
        }
        // Not filtered: ordinary app classes, com/ixnodor/agent outside the app package, and
        // cn/jpush when it does not start the name.
        for (String name : new String[] { "com/example/A", "com/ixnodor/agent/A", "x/cn/jpush/A" }) {
            checkout.name = name;
            assertFalse(name, checkout.isFiltered());
        }
    }
}
