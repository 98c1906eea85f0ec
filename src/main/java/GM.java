/*
 * Runs the game as a MIDlet that shows the game canvas, saves the canvas's records on exit, and
 * asks for a three-character high score name on a form. The form's Ok command passes the name to
 * the canvas through the static nameField before returning to the canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class GM extends MIDlet implements CommandListener {
	
	public GM() {
		display=Display.getDisplay(this);
		gameCanvas =new GameCanvas(this);
	}
	public GameCanvas gameCanvas;
	public Command okCommand;
	public static TextField nameField;
	public Display display;
	public void startApp() {
		display.setCurrent(gameCanvas);
		
	}

	public void pauseApp() {
		
	}

	public void destroyApp(boolean unconditional) {
		// A chapter value of 6 is stored as 5 before saveRecords runs.
		if(GameCanvas.chapter==6) GameCanvas.chapter=5;
		gameCanvas.saveRecords();
		System.gc();
		display.setCurrent(null);
	}
	public void quit(){
		// notifyDestroyed follows destroyApp so the records are saved first.
		destroyApp(true);
		notifyDestroyed();	
	}
	
	public void showHighScoreForm() {
		Form f = new Form("High Score");
		f.append("Please Enter Name");
		// The name field accepts at most three characters of any kind.
		nameField = new TextField("", "", 3, TextField.ANY);
		f.append(nameField);
	    okCommand = new Command("Ok",Command.BACK, 1);
		f.addCommand(okCommand);
		f.setCommandListener(this);
		display.setCurrent(f);
	}
	public void commandAction(Command c, Displayable d) {
		if(c == okCommand){
			GameCanvas.hasSave=0;
			gameCanvas.recordHighScore(nameField.getString());
			gameCanvas.screenState=13;
			GameCanvas.menuCursor=3;
		}
		// Every command on the form returns to the game canvas, but only Ok records the name and
		// resets hasSave.
		display.setCurrent(gameCanvas);
		System.gc();
	}
}
