/*
 * Defines the property keys a scene device carries and the scene-type enum that converts between
 * stored int codes and constants.
 */
package cn.pridalor.app.smartdevice.anr.logic.manager.scene;

public class SceneConstants {
	public static final String SCENE_PROP_TYPE     = "Scene.Type"; // int
	
	public static final String SCENE_PROP_STATUS   = "Scene.Status"; //  int
	
	public static final String SCENE_PROP_SUNRISE  = "Scene.Sunrise"; //  存在则是日出日落场景；若没有则是自定义场景
	public static final String SCENE_PROP_SUNSET   = "Scene.Sunset";
	public static final String SCENE_PROP_NOON     = "Scene.Noon";
	
	public static final String SCENE_PROP_COOL_WARM = "Scene.CoolWarm";
	public static final String SCENE_PROP_DIMMING   = "Scene.Dimming";
	
	/**
	 * Codes are 0 for CUSTOM and a distinct single bit for each other type.
	 */
	public static enum XL_SCENE_TYPE {
		CUSTOM  (0x0),
		GO_HOME (0x1),
		GO_OUT  (0x2),
		REST    (0x4),
		VISITOR (0x8),
		SUN     (0x10);
		
		private int value = 0x0;
		private XL_SCENE_TYPE(int value) {
			this.value = value;
		}
		public int value() {
			return this.value;
		}
		/**
		 * Maps an int back to its constant by exact match; any other value, such as 0x3 or 0x20,
		 * gives CUSTOM, so the result is never null.
		 */
		public static XL_SCENE_TYPE fromValue(int value) {
			switch (value) {
			case 0x0:
				return CUSTOM;
			case 0x1:
				return GO_HOME;
			case 0x2:
				return GO_OUT;
			case 0x4:
				return REST;
			case 0x8:
				return VISITOR;
			case 0x10:
				return SUN;
			default:
				return CUSTOM;
			}
		}
	};
}
