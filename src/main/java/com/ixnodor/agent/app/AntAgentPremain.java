package com.ixnodor.agent.app;

import java.lang.instrument.Instrumentation;

/**
 * Start of the Ant build agent: the JVM calls premain for -javaagent:&lt;agent jar&gt;.
 */
public class AntAgentPremain {
	public static void premain(String agentArgs, Instrumentation inst) throws Exception {
		inst.addTransformer(new DexClassAntTransformer(), true);
	}
}
