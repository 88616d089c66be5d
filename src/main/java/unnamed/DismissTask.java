package unnamed;

final class DismissTask extends Thread {
	private final LanguageForm owner;

	DismissTask(LanguageForm owner) {
		super();
		this.owner = owner;
	}

	public void run() {
		owner.waitAlert.show();
	}
}
