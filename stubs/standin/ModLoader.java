// Stand-in for Forge's mod loading: for each mod class named, it creates the mod, fills its @Mod.Instance fields,
// then fires FMLConstructionEvent and FMLInitializationEvent to its @Mod.EventHandler methods.
package standin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLConstructionEvent;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;

public class ModLoader {
	public static void main(String[] args) throws Exception {
		for (String name : args) {
			Class<?> modClass = Class.forName(name);
			Mod mod = modClass.getAnnotation(Mod.class);
			if (mod == null) {
				throw new IllegalArgumentException(name + " has no @Mod");
			}
			Object instance = modClass.newInstance();
			for (Field field : modClass.getFields()) {
				Mod.Instance marker = field.getAnnotation(Mod.Instance.class);
				if (marker != null && marker.value().equals(mod.modid()) && Modifier.isStatic(field.getModifiers())) {
					field.set(null, instance);
				}
			}
			// Only these two events fire here; Forge also fires pre-init and later stages.
			for (Object event : new Object[] { new FMLConstructionEvent(), new FMLInitializationEvent() }) {
				for (Method method : modClass.getMethods()) {
					if (method.isAnnotationPresent(Mod.EventHandler.class) && Arrays.equals(method.getParameterTypes(), new Class<?>[] { event.getClass() })) {
						method.invoke(instance, event);
					}
				}
			}
		}
	}
}
