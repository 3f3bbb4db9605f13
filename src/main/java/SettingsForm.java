/*
 * Settings screen for the static MainMIDlet fields for sound, vibration and gameSpeed. The
 * controls start from the current values. OK writes the chosen values back, and Back returns to
 * the game canvas. The form is its own command listener, so both commands arrive in commandAction.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SettingsForm extends Form implements CommandListener {
    /**
     * Index 0 means on and 1 means off, matching the lookups in commandAction.
     */
    public ChoiceGroup soundChoice = new ChoiceGroup("", Choice.EXCLUSIVE);
    public ChoiceGroup vibrateChoice = new ChoiceGroup("", Choice.EXCLUSIVE);
    /**
     * At most two characters are accepted.
     */
    public TextField speedField = new TextField("游戏速度", Integer.toString(MainMIDlet.gameSpeed), 2, TextField.NUMERIC);

    public SettingsForm() {
        super("设置");
        this.setCommandListener(this);
        this.addCommand(new Command("返回", Command.BACK, 1));
        this.addCommand(new Command("确认", Command.OK, 1));
        this.soundChoice.setLabel("声音");
        this.soundChoice.append("开启", null);
        this.soundChoice.append("关闭", null);
        this.vibrateChoice.setLabel("震动");
        this.vibrateChoice.append("开启", null);
        this.vibrateChoice.append("关闭", null);
        // Preselects the entry that reflects the current setting, so confirming without changes
        // keeps it.
        this.soundChoice.setSelectedIndex(MainMIDlet.soundOn ? 0 : 1, true);
        this.vibrateChoice.setSelectedIndex(MainMIDlet.vibrateOn ? 0 : 1, true);
        this.append(this.soundChoice);
        this.append(this.vibrateChoice);
        this.append(this.speedField);
    }

    /**
     * Dispatches on the command type, so any other command type does nothing.
     */
    public final void commandAction(Command command, Displayable displayable) {
        switch(command.getCommandType()) {
        case Command.BACK:
            MainMIDlet.showCanvas();
            break;
        case Command.OK:
            // Sound and vibration are saved before the speed is parsed, so they change even when
            // the speed entry is rejected.
            MainMIDlet.soundOn = this.soundChoice.getSelectedIndex() == 0;
            MainMIDlet.vibrateOn = this.vibrateChoice.getSelectedIndex() == 0;
            try {
                // For example "45" sets gameSpeed to 45.
                int speed = Integer.parseInt(this.speedField.getString());
                // NUMERIC allows a minus sign, and the game loop cannot sleep a negative time.
                if (speed >= 0) {
                    MainMIDlet.gameSpeed = speed;
                }
            } catch (NumberFormatException e) {
                // an empty or invalid entry keeps the previous speed
            }
        }

    }
}
