package torbenex;

public class Main {

	public static void main(String[] args) {
	new Cloud_dvr();
		}
}
