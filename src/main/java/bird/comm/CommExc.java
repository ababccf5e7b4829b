/*
 * Checked exception for communication failures, passing the message and cause straight to the Exc
 * constructors.
 */
package bird.comm;

import bird.exc.Exc;

public class CommExc
	extends Exc
	{

		public CommExc()  {
			
			super();
			
		}
	
		public CommExc(String desc)  {
			
			super(desc);
			
		}
	
		public CommExc(String desc, Throwable t)  {
			
			super(desc, t);
			
		}

		public CommExc(Throwable t)  {
				
			super(t);

		}

}
