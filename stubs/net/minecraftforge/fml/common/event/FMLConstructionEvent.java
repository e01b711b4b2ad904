// Stand-in for Minecraft Forge's FMLConstructionEvent, fired when a mod is constructed.
package net.minecraftforge.fml.common.event;

/**
 * Carries no data, unlike Forge's event.
 */
public class FMLConstructionEvent {
}
