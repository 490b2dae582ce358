package org.renvivel.calselector.domain;

import java.sql.Timestamp;
import java.util.Objects;

import org.renvivel.calselector.util.Util;

/**
 * The OCA rule set of a dp prefix, valid from its start (included) to its stop (excluded).
 */
public class RulesObject {

	private String dpPrefix;

	/**
	 * The getter hands out this buffer itself, so appending to the returned buffer changes this
	 * object.
	 */
	private StringBuffer rules;

	private Timestamp start;

	private Timestamp stop;

	private Timestamp ingestionTime;

	private String name;

	private String description;

	private String version;

	/**
	 * @return true if the rule set is valid at the given time
	 */
	public boolean contains(Timestamp date) {
		// Half-open: a time equal to start is inside and one equal to stop is not, so two sets
		// sharing a boundary never both apply. Start and stop must be set.
		return !date.before(start) && date.before(stop);
	}

	/**
	 * @return true if the rule set is valid at the given MJD
	 */
	public boolean contains(double mjd) {
		return contains(Util.fromMjd(mjd));
	}

	/**
	 * Two objects are the same rule set when they have the same dp prefix, start and stop.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof RulesObject))
			return false;
		RulesObject other = (RulesObject) obj;
		// The rules text, name, version, description and ingestion time are ignored. Two
		// ingestions for the same period are therefore equal, and a hash set keeps only one.
		return Objects.equals(dpPrefix, other.dpPrefix) && Objects.equals(start, other.start)
				&& Objects.equals(stop, other.stop);
	}

	@Override
	public int hashCode() {
		// Uses exactly the fields of equals, so the two must change together.
		return Objects.hash(dpPrefix, start, stop);
	}

	public String getDpPrefix() {
		return dpPrefix;
	}

	public void setDpPrefix(String dpPrefix) {
		this.dpPrefix = dpPrefix;
	}

	public StringBuffer getRules() {
		return rules;
	}

	public void setRules(StringBuffer rules) {
		this.rules = rules;
	}

	public Timestamp getStart() {
		return start;
	}

	public void setStart(Timestamp start) {
		this.start = start;
	}

	public Timestamp getStop() {
		return stop;
	}

	public void setStop(Timestamp stop) {
		this.stop = stop;
	}

	public Timestamp getIngestionTime() {
		return ingestionTime;
	}

	public void setIngestionTime(Timestamp ingestionTime) {
		this.ingestionTime = ingestionTime;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
