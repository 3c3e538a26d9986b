// Stand-in for the Bukkit/Paper server API: the base of all events.
package org.bukkit.event;

public abstract class Event {
}
