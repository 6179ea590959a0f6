/*
 * Declares a Thread subclass that adds no fields or behavior.
 */
package torlalin.check.drivers.bluetherm;

public class ConnectThread extends Thread {
}
