/*
 * Shows a Form holding a non-interactive gauge that a background thread advances by one per
 * second. When it reaches 99 the thread declares a timeout and shows an alert that returns to
 * parentForm. The Form's commands either end the MIDlet or go back to parentForm.
 */
package com.zalvizo.whatsapp;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public class ProgressCanvas implements Runnable, CommandListener
{
  private WhatsAppMidlet parent;
  private Displayable parentForm;
  private Form form;
  private Gauge gauge;
  private Command exitCmd = new Command("Exit", Command.EXIT, 1);
  private Command backCmd = new Command("Back", Command.BACK, 1);

  public ProgressCanvas(WhatsAppMidlet parent, Displayable parentForm, String title, String message)
  {
  	this.parent = parent;
  	this.parentForm = parentForm;
    form = new Form(title);
	// Not interactive, with a maximum of 100 and a starting value of 0.
	gauge = new Gauge(message, false, 100, 0);
    form.append(gauge);
    form.addCommand(exitCmd);
    form.addCommand(backCmd);
    form.setCommandListener(this);
  }

  public Form getForm(){
  	return this.form;
  }

  public void run()
  {
		try
		{
		  for (;;)
		  {
		    // If the gauge is already at its maximum, the loop exits without waiting.
		    if (gauge.getValue() < gauge.getMaxValue())
		    {
		    	Thread.sleep(1000);
		        gauge.setValue(gauge.getValue()+1);
		        // Starting from 0, the 99th tick, after about 99 seconds, triggers the alert, so
		        // this loop alone never reaches 100.
		        if (gauge.getValue() == 99){
		        	Alert alert = new Alert("Error", "Your request got timed out", null,AlertType.ERROR);
	            	alert.setTimeout(Alert.FOREVER);
	            	parent.display.setCurrent(alert,parentForm);
	            	break;
		        }
		    }
		    else{
		    	break;
		    }
		  }
		}
		catch (InterruptedException ex)
		{
		  ex.printStackTrace();
		}
  }


  public void start(){
  	final Thread thread = new Thread(this);
  	thread.start();
  }

  public void commandAction(Command c, Displayable d)
  {
    if (c == exitCmd) {
      // notifyDestroyed ends the MIDlet without calling destroyApp.
      parent.notifyDestroyed();
    }
    else if (c == backCmd){
    	// Only the screen changes; the ticking thread keeps running.
    	parent.display.setCurrent(parentForm);
    }
  }

}
