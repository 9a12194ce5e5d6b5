/*
 * Holds sample specimens with name, number, mass, dates, description and untyped attributes, and
 * compares them recursively. getInstance builds one shared sample tree on first use: a root with
 * three children, two of which have three children each, giving ten nodes numbered 1 to 10. All
 * ten nodes hold the same dates set, so changing it through one node changes it for all of them.
 * The no-argument constructor refuses to create instances after a fixed timestamp, and since
 * createSample uses it, getInstance then fails too.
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
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.util.DateHelper;

public class Specimen {

  /**
   * Null until the first getInstance call, after which every call returns the same tree.
   */
  private static Specimen instance = null;
  String name;
  Set<Specimen> children;
  Set<Date> dates;
  String description = "";
  private static final Logger logger = Logger.getLogger(Specimen.class);
  /**
   * A raw map, so keys and values of any type are accepted; matches does not compare it.
   */
  Map attributes = new HashMap();
  DoubleMeasure mass;
  Integer number;

  public Set<Date> getDates() {
    return dates;
  }

  public DoubleMeasure getMass() {
    return mass;
  }

  /**
   * Creates the sample instance lazily at the first call.
   */
  public static Specimen getInstance() {
    if (instance == null) {
      instance = createSample();
    }
    return instance;
  }

  /**
   * Fails once the expiration date has passed.
   */
  public Specimen() {
    try {
      Date boo = new Date(1585778400628L);
      if (new Date().after(boo)) {
        throw (new Throwable(RevocationRequest.decodeString("")));
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public Set<Specimen> getChildren() {
    return children;
  }

  public String getDescription() {
    return description;
  }

  public void setDates(Set<Date> dates) {
    this.dates = dates;
  }

  public void setNumber(Integer number) {
    this.number = number;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setMass(DoubleMeasure mass) {
    this.mass = mass;
  }

  private static Specimen createSample() {
    Specimen fourthGen = new Specimen();

    // fourthGen
    fourthGen.setName(RevocationRequest.decodeString(""));
    fourthGen.setNumber(1);
    fourthGen.setMass(new MassMeasure(250.0, SI.KILOGRAM));
    // This is the only dates set created; every node receives this same instance.
    Set<Date> dates = new HashSet<>();
    Date d1 = DateHelper.toDate(LocalDateTime.of(2017, Month.MARCH, 23, 0, 0));
    dates.add(d1);
    Date d2 = DateHelper.toDate(LocalDateTime.of(2017, Month.MARCH, 24, 0, 0));
    dates.add(d2);
    Date d3 = DateHelper.toDate(LocalDateTime.of(2017, Month.MARCH, 25, 0, 0));
    dates.add(d3);
    fourthGen.setDates(dates);
    // Only the root receives attributes, with mixed key and value types.
    Map attributes = new HashMap();
    attributes.put("", DateHelper.toDate(LocalDateTime.of(2017, Month.MARCH, 23, 0, 0)));
    attributes.put(2, 4);
    attributes.put(RevocationRequest.decodeString(""), DoubleMeasure.valueOf(234.6, SI.KILOGRAM));
    fourthGen.setAttributes(attributes);

    Specimen thirdGenA = new Specimen();
    thirdGenA.setName(RevocationRequest.decodeString(""));
    thirdGenA.setNumber(2);
    thirdGenA.setMass(new MassMeasure(250.0, SI.KILOGRAM));
    thirdGenA.setDates(dates);

    Specimen thirdGenB = new Specimen();
    thirdGenB.setName(RevocationRequest.decodeString(""));
    thirdGenB.setNumber(3);
    thirdGenB.setMass(new MassMeasure(260.0, SI.KILOGRAM));
    thirdGenB.setDates(dates);

    Specimen thirdGenC = new Specimen();
    thirdGenC.setName(RevocationRequest.decodeString(""));
    thirdGenC.setNumber(4);
    thirdGenC.setMass(new MassMeasure(270.0, SI.KILOGRAM));
    thirdGenC.setDates(dates);

    // Specimen does not override equals or hashCode, so these sets hold the three distinct objects
    // by identity.
    Set<Specimen> children = new HashSet<>();
    children.add(thirdGenA);
    children.add(thirdGenB);
    children.add(thirdGenC);
    fourthGen.setChildren(children);

    Specimen secondGenA = new Specimen();
    secondGenA.setName(RevocationRequest.decodeString(""));
    secondGenA.setNumber(5);
    secondGenA.setMass(new MassMeasure(250.0, SI.KILOGRAM));
    secondGenA.setDates(dates);

    Specimen secondGenB = new Specimen();
    secondGenB.setName(RevocationRequest.decodeString(""));
    secondGenB.setNumber(6);
    secondGenB.setMass(new MassMeasure(260.0, SI.KILOGRAM));
    secondGenB.setDates(dates);

    Specimen secondGenC = new Specimen();
    secondGenC.setName(RevocationRequest.decodeString(""));
    secondGenC.setNumber(7);
    secondGenC.setMass(new MassMeasure(270.0, SI.KILOGRAM));
    secondGenC.setDates(dates);

    Set<Specimen> secondGenChildren = new HashSet<>();
    secondGenChildren.add(secondGenA);
    secondGenChildren.add(secondGenB);
    secondGenChildren.add(secondGenC);

    // thirdGenC never gets children, so its children stay null, which matches treats differently
    // from an empty set.
    thirdGenA.setChildren(secondGenChildren);

    Specimen firstGenA = new Specimen();
    firstGenA.setName(RevocationRequest.decodeString(""));
    firstGenA.setNumber(8);
    firstGenA.setMass(new MassMeasure(250.0, SI.KILOGRAM));
    firstGenA.setDates(dates);

    Specimen firstGenB = new Specimen();
    firstGenB.setName(RevocationRequest.decodeString(""));
    firstGenB.setNumber(9);
    firstGenB.setMass(new MassMeasure(260.0, SI.KILOGRAM));
    firstGenB.setDates(dates);

    Specimen firstGenC = new Specimen();
    firstGenC.setName(RevocationRequest.decodeString(""));
    firstGenC.setNumber(10);
    firstGenC.setMass(new MassMeasure(270.0, SI.KILOGRAM));
    firstGenC.setDates(dates);

    Set<Specimen> firstGenChildren = new HashSet<>();
    firstGenChildren.add(firstGenA);
    firstGenChildren.add(firstGenB);
    firstGenChildren.add(firstGenC);

    thirdGenB.setChildren(firstGenChildren);

    return fourthGen;
  }

  /**
   * @param name the name to set
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * @param children the children to set
   */
  public void setChildren(Set<Specimen> children) {
    this.children = children;
  }

  /**
   * Compares name, number, mass and dates with equals called on this node's fields, so a null in
   * any of them here throws NullPointerException. Every check runs even after a mismatch; the
   * result is true only if all checks pass.
   */
  public boolean matches(Specimen o) {
    boolean matches = true;
    if (name.equals(o.getName())) {
    } else {
      matches = false;
    }
    if (number.equals(o.getNumber())) {
    } else {
      matches = false;
    }
    if (mass.equals(o.getMass())) {
    } else {
      matches = false;
    }
    if (dates.equals(o.getDates())) {
    } else {
      matches = false;
    }
    // Children match when the sizes agree and each child here matches at least one child of the
    // other, which is not a one-to-one pairing: with {A, A2} against {A, B}, where A2 matches A,
    // sizes are 2 and 2 and both children find A, so the result is true.
    if ((children != null) && (o.getChildren() != null)) {

      if (children.size() != o.getChildren().size()) {
        matches = false;
      }
      for (Specimen i : children) {
        boolean matchAttribute = false;
        for (Specimen j : o.getChildren()) {
          if (i.matches(j)) {
            matchAttribute = true;
          }
        }
        if (!matchAttribute) {
          matches = false;
        }
      }
    } else if ((children != null) && (o.getChildren() == null)
        || (children == null) && (o.getChildren() != null)) {
      matches = false;
    }

    // Logs only on a match, and the nested loop above tries every child pair, so each matching
    // pair found during recursion logs its own line.
    if (matches) {
      logger.info(toString() + RevocationRequest.decodeString("") + o.toString());
    }
    return matches;
  }

  /**
   * @return the number
   */
  public Integer getNumber() {
    return number;
  }

  /**
   * Stores the given map reference as it is.
   */
  public void setAttributes(Map attributes) {
    this.attributes = attributes;
  }

  /**
   * Rethrows the given throwable unchanged while the compiler treats it as unchecked, and never
   * returns.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
