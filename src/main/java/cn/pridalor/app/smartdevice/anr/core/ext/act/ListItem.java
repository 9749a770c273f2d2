/*
 * Plain data for one list row: a TYPE, an image resource id, and either a string resource id or a
 * literal name, plus tips text and a check flag.
 */
package cn.pridalor.app.smartdevice.anr.core.ext.act;

public class ListItem
{
	public TYPE type;
	public int imageid;
	public int stringid;
	public String name = "";
	public String tips = "";
	public boolean check = false;

	/**
	 * Leaves name empty; the other constructor leaves stringid at 0, and both leave tips empty and
	 * check false.
	 */
	public ListItem(TYPE type, int imageid, int stringid)
	{
		this.type = type;
		this.imageid = imageid;
		this.stringid = stringid;
	}

	public ListItem(TYPE type, int imageid, String name)
	{
		this.type = type;
		this.imageid = imageid;
		this.name = name;
	}

	/**
	 * 自定义类型
	 */
	public enum TYPE
	{
		INVALID(0), DIVIDE(1), SWITCH(2), LABEL(3), TEXT(4), NEXT(5), TEXT_WARN(6), NEXT_WARN(7), RADIO(8), CHECK(9);
		int value = 0;

		private TYPE(int value)
		{
			this.value = value;
		}

		public int value()
		{
			return value;
		}

		/**
		 * Maps a numeric value back to its constant; anything outside 1..9, including 0 and
		 * negatives, yields INVALID. For example, valueOf(5) is NEXT and valueOf(12) is INVALID.
		 * This overloads the enum's built-in valueOf(String).
		 */
		public static TYPE valueOf(int value)
		{
			TYPE type;
			switch (value)
			{
				case 1: type = DIVIDE; break;
				case 2: type = SWITCH; break;
				case 3: type = LABEL; break;
				case 4: type = TEXT; break;
				case 5: type = NEXT; break;
				case 6: type = TEXT_WARN; break;
				case 7: type = NEXT_WARN; break;
				case 8: type = RADIO; break;
				case 9: type = CHECK; break;
				default: type = INVALID; break;
			}
			return type;
		}
	}
}
