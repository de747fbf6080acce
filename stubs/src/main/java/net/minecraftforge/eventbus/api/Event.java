// Stand-in for Forge's Event (net.minecraftforge.eventbus.api): base type of bus events.
package net.minecraftforge.eventbus.api;

public class Event {
}
