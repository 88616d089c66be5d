package unnamed;

/**
 * A node (type 117) that adds a softkey command to the view it is built into.
 */
public class CommandNode extends UiComponent {
    private SearchCommand command = null;

    public CommandNode() {
        super(117);
    }

    public void setCommand(SearchCommand command) {
        this.command = command;
    }

    public SearchCommand getCommand() {
        return command;
    }

    public void copyFrom(UiComponent source) {
        super.copyFrom(source);
        setCommand(((CommandNode) source).getCommand());
    }

    // A command label cannot change: the command is replaced by one with the new label.
    public void setLabelText(String label) {
        command = new SearchCommand(label, command.getCommandType(), command.getPriority(),
                command.getQuery(), command.getFallbackQuery());
    }
}
