// Stand-in for the ETIS runtime's MDX enumeration member: a raw value and its text.
package com.melbevan.etis.runtime.mdx;

/** One state of an enumerated subfield. */
public class EnumMember {
}
