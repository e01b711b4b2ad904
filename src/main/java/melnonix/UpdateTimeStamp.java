/*
 * Holds last_update and parses it as int, 0 when unparsable.
 */
package melnonix;

public class UpdateTimeStamp {
	public String last_update;

	public int getTimeStamp() {
		try {
			return Integer.parseInt(last_update);
		} catch (Exception e) {
		}
		return 0;
	}
}
