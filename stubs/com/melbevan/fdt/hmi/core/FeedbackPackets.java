// Stand-in for the host's feedback-packet holder; the project only creates and hands it out.
package com.melbevan.fdt.hmi.core;

public class FeedbackPackets {
}
