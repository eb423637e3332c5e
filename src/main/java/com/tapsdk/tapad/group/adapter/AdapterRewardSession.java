/*
 * Marks a session as a reward ad; it adds no members.
 */
package com.tapsdk.tapad.group.adapter;

public interface AdapterRewardSession extends AdapterSession {
}
