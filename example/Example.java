/*
 * Runs a single CMS check from the command line, with the message file path in args[0] and the CA
 * certificate path in args[1], then prints every result field the checker sets.
 */
import java.nio.file.Files;
import java.nio.file.Paths;

import ilia.cms;

public class Example {

    public static void main(String[] args) throws Exception {
        cms c = new cms();
        c.cacert = args[1];
        // The file is decoded with the platform default charset, and true is passed so the check
        // also queries OCSP.
        int result = c.checkCMS(new String(Files.readAllBytes(Paths.get(args[0]))), true);
        System.out.println("result: " + result);
        System.out.println("cn: " + c.cn);
        System.out.println("UserID: " + c.UserID);
        System.out.println("validTime: " + c.validTime);
        System.out.println("ocspStatus: " + c.ocspStatus);
        System.out.println("data: " + c.data);
        System.out.println("error: " + c.error);
    }
}
