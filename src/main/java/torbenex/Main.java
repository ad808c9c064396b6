/*
 * Entry point that only delegates to Axis_dvr.main with the same arguments.
 */
package torbenex;

public class Main {

	public static void main(String[] args) {
	Axis_dvr.main(args);
		}
}
