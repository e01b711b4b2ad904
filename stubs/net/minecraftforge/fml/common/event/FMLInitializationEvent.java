// Stand-in for Minecraft Forge's FMLInitializationEvent, fired when mods initialize.
package net.minecraftforge.fml.common.event;

/**
 * Carries no state, unlike Forge's event.
 */
public class FMLInitializationEvent {
}
