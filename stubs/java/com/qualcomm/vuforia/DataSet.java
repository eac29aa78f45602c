/*
 * Stand-in for Vuforia's dataset (see Vuforia.java). load reads the dataset XML, e.g.
 * <QCARConfig><Tracking><ImageTarget name="..." size="w h"/></Tracking></QCARConfig>, from an
 * absolute path or the app's assets, keeping each image target's name and size; it fails on a
 * missing or unreadable file. The tracking data (.dat) beside it is not read.
 */
package com.qualcomm.vuforia;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class DataSet {
	public static final int STORAGE_APPRESOURCE = STORAGE_TYPE.STORAGE_APPRESOURCE;
	public static final int STORAGE_ABSOLUTE = STORAGE_TYPE.STORAGE_ABSOLUTE;

	private List<ImageTarget> mTargets;

	DataSet() {
	}

	public synchronized boolean load(String path, int storageType) {
		try {
			InputStream in = storageType == STORAGE_APPRESOURCE
					? Vuforia.sAssets.open(path) : new FileInputStream(path);
			List<ImageTarget> targets = new ArrayList<ImageTarget>();
			try {
				NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
						.getElementsByTagName("ImageTarget");
				for (int i = 0; i < nodes.getLength(); i++) {
					Element element = (Element) nodes.item(i);
					String[] size = element.getAttribute("size").trim().split("\\s+");
					targets.add(new ImageTarget(element.getAttribute("name"),
							Float.parseFloat(size[0]), Float.parseFloat(size[1])));
				}
			} finally {
				in.close();
			}
			mTargets = targets;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	synchronized boolean isLoaded() {
		return mTargets != null;
	}

	synchronized ImageTarget findTarget(String name) {
		if (mTargets != null)
			for (ImageTarget target : mTargets)
				if (target.getName().equals(name))
					return target;
		return null;
	}
}
