// Stand-in for the Spriter runtime's SCMLReader (com.brashmonkey.spriter), which no registry serves:
// reads an SCML document (folders of images; entities with animations, mainline and timeline keys of
// sprite objects) into a Data.
package com.brashmonkey.spriter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SCMLReader {

	private final Data data = new Data();

	public SCMLReader(InputStream stream) {
		final Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException("bad SCML", e);
		}
		for (Element folder : children(root, "folder")) {
			final List<Element> files = children(folder, "file");
			final File[] list = new File[files.size()];
			for (Element f : files) {
				list[integer(f, "id", 0)] = new File(f.getAttribute("name"), number(f, "pivot_x", 0), number(f, "pivot_y", 1));
			}
			data.folders.add(list);
		}
		for (Element e : children(root, "entity")) {
			final Entity entity = new Entity();
			for (Element a : children(e, "animation")) {
				entity.animations.add(readAnimation(a));
			}
			data.entities.add(entity);
		}
	}

	public Data getData() {
		return data;
	}

	private Animation readAnimation(Element a) {
		final List<Mainline.Key> mainline = new ArrayList<Mainline.Key>();
		for (Element k : children(children(a, "mainline").get(0), "key")) {
			final List<Mainline.ObjectRef> refs = new ArrayList<Mainline.ObjectRef>();
			// Only object_ref elements are read; bone_ref elements and bone timelines, which SCML
			// holds and the Spriter runtime plays, are skipped in this stub.
			for (Element r : children(k, "object_ref")) {
				refs.add(new Mainline.ObjectRef(integer(r, "timeline", 0), integer(r, "key", 0),
						integer(r, "z_index", refs.size())));
			}
			mainline.add(new Mainline.Key(integer(k, "time", 0), refs.toArray(new Mainline.ObjectRef[0])));
		}
		final List<Timeline> timelines = new ArrayList<Timeline>();
		for (Element t : children(a, "timeline")) {
			final List<Timeline.Key> keys = new ArrayList<Timeline.Key>();
			for (Element k : children(t, "key")) {
				final Element o = children(k, "object").get(0);
				final FileReference ref = new FileReference(integer(o, "folder", 0), integer(o, "file", 0));
				final File file = data.getFile(ref);
				// Any curve_type but instant is tweened linearly here, while the Spriter runtime
				// also eases by the quadratic, cubic and other curves SCML can name.
				keys.add(new Timeline.Key(integer(k, "time", 0), integer(k, "spin", 1),
						"instant".equals(k.getAttribute("curve_type")),
						new Timeline.Key.Object(ref, number(o, "x", 0), number(o, "y", 0), number(o, "angle", 0),
								number(o, "scale_x", 1), number(o, "scale_y", 1), number(o, "pivot_x", file.pivotX),
								number(o, "pivot_y", file.pivotY), number(o, "a", 1))));
			}
			timelines.add(new Timeline(keys.toArray(new Timeline.Key[0])));
		}
		return new Animation(integer(a, "length", 0),
				!"false".equals(a.getAttribute("looping")), mainline.toArray(new Mainline.Key[0]),
				timelines.toArray(new Timeline[0]));
	}

	private static List<Element> children(Element parent, String tag) {
		final List<Element> out = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && tag.equals(n.getNodeName())) {
				out.add((Element) n);
			}
		}
		return out;
	}

	private static int integer(Element e, String name, int def) {
		return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name)) : def;
	}

	private static float number(Element e, String name, float def) {
		return e.hasAttribute(name) ? Float.parseFloat(e.getAttribute(name)) : def;
	}
}
