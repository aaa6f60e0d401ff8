package com.ixnodor.agent.app;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class StringUtil {

	/**
	 * Parses the file at path as a plain DOM document. It is not namespace-aware, so prefixed
	 * attributes such as android:versionName are found by that name.
	 */
	public static Document getDocument(String path) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
	}
}
