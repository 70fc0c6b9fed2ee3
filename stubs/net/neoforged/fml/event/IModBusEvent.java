package net.neoforged.fml.event;

/** Stand-in for the loader's marker of events that go on the mod buses. */
public interface IModBusEvent {
}
