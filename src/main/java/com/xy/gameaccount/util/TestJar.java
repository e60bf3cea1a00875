/*
 * Runtime check that dom4j is on the classpath and that a file can be created. It prints the name
 * of an empty document, then creates abc.txt in the working directory unless the file already
 * exists.
 */
package com.xy.gameaccount.util;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public class TestJar {
	public static void main(String[] args) throws Exception {
		System.out.println("This is a test !");
		Document document = DocumentHelper.createDocument();
		document.setName("test.xml");
		System.out.println(document.getName());
		File file = new File("abc.txt");  
		System.out.println(file.getAbsolutePath());
		if (!file.exists()) {
			file.createNewFile();
		} else {
			System.out.println("----have exsits-----");
		}
	}

}
