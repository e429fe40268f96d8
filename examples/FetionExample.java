/*
 * Runs one session against the Fetion API from the command line. The mobile number and password
 * build a Fetion, and a listener is added before login() so that a failed login reaches it and
 * ends the program. After login it prints the account data and buddies and may send one message.
 * It then sleeps while arriving messages print through the listener, and logs out.
 */
import cn.edu.renreza.ghl.fetion.Contact;
import cn.edu.renreza.ghl.fetion.Fetion;
import cn.edu.renreza.ghl.fetion.FetionAppEvent;
import cn.edu.renreza.ghl.fetion.IFetionAppEventListener;

/**
 * Logs in, prints the account and its buddies, sends a text, prints what arrives for a while,
 * then logs out.
 * Usage: FetionExample mobile password [to message [seconds]]
 */
public class FetionExample {
    public static void main(String[] args) throws Exception {
        Fetion fetion = new Fetion(args[0], args[1]);
        fetion.addAppLitener(new IFetionAppEventListener() {
            public void process(FetionAppEvent event) {
                if ("ReceiveMessage".equals(event.getName())) {
                    System.out.println("message from " + event.getAttribute("senderUri") + ": " + event.getAttribute("message"));
                } else if ("LoginFaile".equals(event.getName())) {
                    System.out.println("login failed: " + event.getDescription());
                    System.exit(1);
                } else {
                    System.out.println("event " + event.getName() + " " + event.getAttributes().get("result"));
                }
            }
        });
        fetion.login();
        System.out.println("number " + fetion.getFetionNum() + ", uri " + fetion.getFetionSip() + ", mobile " + fetion.getPhoneNum());
        System.out.println("personal info " + fetion.getPersonalInfo());
        for (Contact contact : fetion.getContacts()) {
            System.out.println("buddy " + contact);
        }
        // Both to and message must be given and to must be non-empty, otherwise nothing is sent.
        if (args.length > 3 && !args[2].isEmpty()) {
            System.out.println("sent " + fetion.sendSms(args[2], args[3]));
        }
        // Waits args[4] seconds, or 5 without it; 10 gives 10000 ms.
        Thread.sleep(1000L * (args.length > 4 ? Integer.parseInt(args[4]) : 5));
        fetion.logout();
        System.exit(0);
    }
}
