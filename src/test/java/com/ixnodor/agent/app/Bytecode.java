package com.ixnodor.agent.app;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.SimpleVerifier;

/** Reads the fixture classes and the rewritten bytes; the latter with plain ASM, not the agent's. */
final class Bytecode {
    static final Path CLASSES = Paths.get("target", "test-classes").toAbsolutePath();
    static final String G2 = "com/cloudwise/agent/app/mobile/g2/";
    static final String DISPATCHER = "com/ixnodor/agent/app/mobile/events/MobileDispatcher";
    /** The runtime SDK's delegates that the passes make superclasses, with their own superclasses. */
    static final Map<String, String> DELEGATES = Map.of("com/ixnodor/agent/app/mobile/delegate/CWWebViewClient",
            "android/webkit/WebViewClient", "com/ixnodor/agent/app/mobile/delegate/CWWebView", "android/webkit/WebView");

    static URLClassLoader loader() throws Exception {
        return new URLClassLoader(new URL[] { CLASSES.toUri().toURL() }, Bytecode.class.getClassLoader());
    }

    static byte[] fixture(String simpleName) throws Exception {
        return Files.readAllBytes(CLASSES.resolve("com/example/app/" + simpleName + ".class"));
    }

    /** Applies a library pass as its callers do: ClassReader, the pass, a COMPUTE_MAXS ClassWriter. */
    static byte[] apply(byte[] bytes, Function<depends.org.objectweb.asmcloudwise.ClassVisitor, depends.org.objectweb.asmcloudwise.ClassVisitor> pass) {
        return apply(bytes, 0, pass);
    }

    /** The same, with the ClassReader's parsing options, e.g. SKIP_DEBUG for a class compiled without debug info. */
    static byte[] apply(byte[] bytes, int parsingOptions, Function<depends.org.objectweb.asmcloudwise.ClassVisitor, depends.org.objectweb.asmcloudwise.ClassVisitor> pass) {
        depends.org.objectweb.asmcloudwise.ClassWriter cw = new depends.org.objectweb.asmcloudwise.ClassWriter(
                depends.org.objectweb.asmcloudwise.ClassWriter.COMPUTE_MAXS);
        new depends.org.objectweb.asmcloudwise.ClassReader(bytes).accept(pass.apply(cw), parsingOptions);
        return cw.toByteArray();
    }

    /**
     * Parses rewritten bytes and checks that every method still verifies, types included, as the JVM would: a
     * call's receiver and arguments must be of its owner's and descriptor's types, a NEW of the type its
     * constructor belongs to.
     */
    static ClassNode node(byte[] bytes) throws Exception {
        ClassNode cn = new ClassNode();
        new ClassReader(bytes).accept(cn, 0);
        for (MethodNode mn : cn.methods) {
            if (mn.instructions.size() > 0) {
                new Analyzer<>(verifier(cn)).analyze(cn.name, mn);
            }
        }
        return cn;
    }

    /** Knows the fixtures and the framework through the test class path, and the delegates through DELEGATES. */
    private static SimpleVerifier verifier(ClassNode cn) throws Exception {
        List<Type> interfaces = cn.interfaces.stream().map(Type::getObjectType).collect(Collectors.toList());
        SimpleVerifier verifier = new SimpleVerifier(Opcodes.ASM9, Type.getObjectType(cn.name), Type.getObjectType(cn.superName),
                interfaces, (cn.access & Opcodes.ACC_INTERFACE) != 0) {
            @Override
            protected Type getSuperClass(Type type) {
                String base = DELEGATES.get(type.getInternalName());
                return base != null ? Type.getObjectType(base) : super.getSuperClass(type);
            }

            @Override
            protected boolean isAssignableFrom(Type type1, Type type2) {
                if (!type1.equals(type2) && DELEGATES.containsKey(type2.getInternalName())) {
                    return isAssignableFrom(type1, getSuperClass(type2));
                }
                if (!type1.equals(type2) && DELEGATES.containsKey(type1.getInternalName()) && !type2.getInternalName().equals(cn.name)) {
                    return false;
                }
                return super.isAssignableFrom(type1, type2);
            }

            @Override
            protected Class<?> getClass(Type type) {
                String base = DELEGATES.get(type.getInternalName());
                return super.getClass(base != null ? Type.getObjectType(base) : type);
            }
        };
        verifier.setClassLoader(loader());
        return verifier;
    }

    static MethodNode method(ClassNode cn, String name, String desc) {
        for (MethodNode mn : cn.methods) {
            if (mn.name.equals(name) && (desc == null || mn.desc.equals(desc))) {
                return mn;
            }
        }
        throw new AssertionError(cn.name + " has no method " + name + desc);
    }

    /** The calls of a method in order, as "static owner.name desc" (static, special, or none; then "interface "). */
    static List<String> calls(ClassNode cn, String name) {
        List<String> calls = new ArrayList<>();
        for (AbstractInsnNode insn : method(cn, name, null).instructions) {
            if (insn instanceof MethodInsnNode) {
                MethodInsnNode min = (MethodInsnNode) insn;
                String kind = min.getOpcode() == Opcodes.INVOKESTATIC ? "static " : min.getOpcode() == Opcodes.INVOKESPECIAL ? "special " : "";
                calls.add(kind + (min.itf ? "interface " : "") + min.owner + "." + min.name + min.desc);
            }
        }
        return calls;
    }

    static void assertCalls(ClassNode cn, String method, String... expected) {
        assertEquals(cn.name + "." + method, List.of(expected), calls(cn, method));
    }
}
