package com.ixnodor.agent.app;

import depends.org.objectweb.asmcloudwise.tree.ClassNode;

import java.util.List;

/**
 * The class mainly for checking a class's name, direct superclass and interfaces
 *
 */
public class AsmMorphHelper {
	/**
	 * check if the class is or directly extends the given class
	 * @param cn ClassNode
	 * @param className class name
	 * @return true:is or directly extends the class
	 */
	public static boolean extendsFrom(ClassNode cn, String className) {
		// Only the direct superclass is compared, not further ancestors. A null superName does not
		// match.
		if(cn.name.equals(className)) return true;
		if(null!=cn.superName&&cn.superName.equals(className)) return true;
		return false;
	}
	/**
	 * check if implements from
	 * @param cn ClassNode
	 * @param className class name
	 * @return true:implements from
	 */
	public static boolean implemented(ClassNode cn, String className) {
		// Only interfaces listed directly on this class count. A class also matches its own name.
		if(cn.name.equals(className)) return true;
		List<String> ins = cn.interfaces;
		if(null!=ins){
			for(String s : ins){
				if(s.equals(className)) return true;
			}
		}
		return false;
	}
}
