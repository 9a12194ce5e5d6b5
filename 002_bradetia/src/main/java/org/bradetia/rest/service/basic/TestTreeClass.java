/*
 * Builds and compares a fixed sample tree of nodes, each carrying a name, number, mass, set of
 * timestamps and optional child nodes. getInstance builds the tree once through createInstance and
 * hands the same root to every later caller. compareTo walks two trees recursively: it checks each
 * node's own fields, then requires every child on this side to match some child on the other side,
 * and logs each match it finds.
 */
package org.bradetia.rest.service.basic;

import java.time.LocalDateTime;
import java.time.Month;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.measure.unit.SI;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.MassMeasure;
import org.bradetia.lang.DoubleMeasure;
import org.bradetia.util.DateHelper;

public class TestTreeClass {
	private static final Logger log = Logger.getLogger(TestTreeClass.class);
	/**
	 * Null marks a leaf, which compareTo treats differently from an empty set.
	 */
	Set<TestTreeClass> subResources;
	/**
	 * Compared with Set.equals, so order is ignored and only membership counts.
	 */
	Set<Date> timeStampSet;
	Integer number;
	String name;
	DoubleMeasure mass;
	/**
	 * Not checked by compareTo, so trees differing only here still compare as equal.
	 */
	String meta = "metastring";

	/**
	 * Raw map whose keys mix strings and integers; compareTo ignores it.
	 */
	Map testMap = new HashMap<>();

	public Set<TestTreeClass> getSubResources() {
		return subResources;
	}

	public Integer getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public DoubleMeasure getMass() {
		return mass;
	}

	public Set<Date> getTimeStampSet() {
		return timeStampSet;
	}

	public String getMeta() {
		return meta;
	}

	public void setSubResources(Set<TestTreeClass> subResources) {
		this.subResources = subResources;
	}

	public void setNumber(Integer number) {
		this.number = number;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMass(DoubleMeasure mass) {
		this.mass = mass;
	}

	public void setTimeStampSet(Set<Date> timeStampSet) {
		this.timeStampSet = timeStampSet;
	}

	public void setMeta(String meta) {
		this.meta = meta;
	}

	public void setTestMap(Map testMap) {
		this.testMap = testMap;
	}

	/**
	 * Returns true only when both trees match node for node; it is recursive and does not override
	 * equals or hashCode.
	 */
	public boolean compareTo(TestTreeClass otherResource) {
		boolean ok = true;

		// name, number, mass and timeStampSet must be non-null on this node, or these calls throw
		// a NullPointerException.
		if (!name.equals(otherResource.getName())) {
			ok = false;
		}
		if (!number.equals(otherResource.getNumber())) {
			ok = false;
		}
		if (!mass.equals(otherResource.getMass())) {
			ok = false;
		}
		if (!timeStampSet.equals(otherResource.getTimeStampSet())) {
			ok = false;
		}
		if (subResources != null && otherResource.getSubResources() != null) {
			// The size check catches cases the matching loop misses, for example when this node
			// has one child and the other node has that child plus one more.
			if (subResources.size() != otherResource.getSubResources().size()) {
				ok = false;
			}

			// Tries every pair without stopping early, so with three children on each side up to
			// nine recursive comparisons run, and each nested success is logged too.
			for (TestTreeClass tr : subResources) {
				boolean subOk = false;
				for (TestTreeClass trInner : otherResource.getSubResources()) {
					if (tr.compareTo(trInner)) {
						subOk = true;
					}
				}

				if (!subOk) {
					ok = false;
				}
			}
		} else if ((subResources != null && otherResource.getSubResources() == null) 
				|| (subResources == null && otherResource.getSubResources() != null)) {
			// Only one side being null fails here; when both are null, ok is left unchanged, so
			// two leaves are judged by their own fields alone.
			ok = false;
		}
		// Logs at every recursion level that succeeds, not just the top one.
		if (ok) {
			log.info(toString() + " is equal to " + otherResource.toString());
		}
		return ok;

	}

	private static TestTreeClass instance = null;

	/**
	 * The first call builds the tree and later calls return that same root, so any setter applied
	 * to it is seen by all later callers.
	 */
	public static TestTreeClass getInstance() {
		if (instance == null) {
			instance = createInstance();
		}
		return instance;
	}

	/**
	 * Builds a root (number 1) with three children numbered 2 to 4; the children numbered 2 and 3
	 * each get three children of their own, and the child numbered 4 stays a leaf.
	 */
	private static TestTreeClass createInstance() {
		TestTreeClass rootNode = new TestTreeClass();
		rootNode.setName("rootName");
		rootNode.setNumber(1);
		rootNode.setMass((DoubleMeasure) new MassMeasure(250.0, SI.KILOGRAM));

		// This single set is passed to every node, so changing it through any node's getter
		// changes it for all of them.
		Set<Date> timeStamps = new HashSet<>();
		timeStamps.add(DateHelper.toDate(LocalDateTime.of(2017, Month.MARCH, 23, 0, 0)));
		timeStamps.add(DateHelper.toDate(LocalDateTime.of(2017, Month.MARCH, 24, 0, 0)));
		timeStamps.add(DateHelper.toDate(LocalDateTime.of(2017, Month.MARCH, 25, 0, 0)));

		rootNode.setTimeStampSet(timeStamps);

		// Only the root gets this map.
		Map map = new HashMap<>();
		map.put("timestamp", DateHelper.toDate(LocalDateTime.of(2017, Month.MARCH, 23, 0, 0)));
		map.put(2, 4);
		map.put("measure", DoubleMeasure.valueOf(234.6, SI.KILOGRAM));

		rootNode.setTestMap(map);

		TestTreeClass subNode1Level1 = new TestTreeClass();
		subNode1Level1.setName("sub1");
		subNode1Level1.setNumber(2);
		subNode1Level1.setMass((DoubleMeasure) new MassMeasure(250.0, SI.KILOGRAM));
		subNode1Level1.setTimeStampSet(timeStamps);

		TestTreeClass subNode2Level1 = new TestTreeClass();
		subNode2Level1.setName("sub2");
		subNode2Level1.setNumber(3);
		subNode2Level1.setMass((DoubleMeasure) new MassMeasure(260.0, SI.KILOGRAM));
		subNode2Level1.setTimeStampSet(timeStamps);

		TestTreeClass subNode3Level1 = new TestTreeClass();
		subNode3Level1.setName("sub3");
		subNode3Level1.setNumber(4);
		subNode3Level1.setMass((DoubleMeasure) new MassMeasure(270.0, SI.KILOGRAM));
		subNode3Level1.setTimeStampSet(timeStamps);

		// Identity hashing keeps these three distinct objects as three entries, even if their
		// fields were identical.
		Set<TestTreeClass> rootSubs = new HashSet<>();
		rootSubs.add(subNode1Level1);
		rootSubs.add(subNode2Level1);
		rootSubs.add(subNode3Level1);
		rootNode.setSubResources(rootSubs);

		TestTreeClass subNode1Level2 = new TestTreeClass();
		subNode1Level2.setName("sub1");
		subNode1Level2.setNumber(5);
		subNode1Level2.setMass((DoubleMeasure) new MassMeasure(250.0, SI.KILOGRAM));
		subNode1Level2.setTimeStampSet(timeStamps);

		TestTreeClass subNode2Level2 = new TestTreeClass();
		subNode2Level2.setName("sub2");
		subNode2Level2.setNumber(6);
		subNode2Level2.setMass((DoubleMeasure) new MassMeasure(260.0, SI.KILOGRAM));
		subNode2Level2.setTimeStampSet(timeStamps);

		TestTreeClass subNode3Level2 = new TestTreeClass();
		subNode3Level2.setName("sub3");
		subNode3Level2.setNumber(7);
		subNode3Level2.setMass((DoubleMeasure) new MassMeasure(270.0, SI.KILOGRAM));
		subNode3Level2.setTimeStampSet(timeStamps);

		Set<TestTreeClass> sn1Subs = new HashSet<>();
		sn1Subs.add(subNode1Level2);
		sn1Subs.add(subNode2Level2);
		sn1Subs.add(subNode3Level2);

		subNode1Level1.setSubResources(sn1Subs);

		TestTreeClass subNode4Level2 = new TestTreeClass();
		subNode4Level2.setName("sub1");
		subNode4Level2.setNumber(8);
		subNode4Level2.setMass((DoubleMeasure) new MassMeasure(250.0, SI.KILOGRAM));
		subNode4Level2.setTimeStampSet(timeStamps);

		TestTreeClass subNode5Level2 = new TestTreeClass();
		subNode5Level2.setName("sub2");
		subNode5Level2.setNumber(9);
		subNode5Level2.setMass((DoubleMeasure) new MassMeasure(260.0, SI.KILOGRAM));
		subNode5Level2.setTimeStampSet(timeStamps);

		TestTreeClass subNode6Level2 = new TestTreeClass();
		subNode6Level2.setName("sub3");
		subNode6Level2.setNumber(10);
		subNode6Level2.setMass((DoubleMeasure) new MassMeasure(270.0, SI.KILOGRAM));
		subNode6Level2.setTimeStampSet(timeStamps);

		Set<TestTreeClass> sn2Subs = new HashSet<>();
		sn2Subs.add(subNode4Level2);
		sn2Subs.add(subNode5Level2);
		sn2Subs.add(subNode6Level2);
		// subNode3Level1 never gets a child set, so its subResources stays null.
		subNode2Level1.setSubResources(sn2Subs);

		return rootNode;
	}
}
