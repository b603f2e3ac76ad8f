/**
 * Entry point class whose main method does nothing and returns immediately.
 */
public class Program {
   public static void main(String[] args) throws Exception {
   }
}
