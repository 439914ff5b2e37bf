/*
 * Runs BusinessLogic.timedTasks on each timer tick while holding the logic object's monitor.
 */
package com.quareria.cart;

import java.util.Properties;
import java.util.TimerTask;

class MessagesTask extends TimerTask {

	Properties prop;
	BusinessLogic logic;
	public MessagesTask(BusinessLogic logicPass)
	{
		logic=logicPass;
	}

    public void run()
    {
		synchronized(logic){
			
			logic.timedTasks();
		}
    }


}
