// Keeps the resource ids of the committed R.java when Debian's aapt packages the resources.
// "public R.java public.xml": writes one <public> entry per field of each inner class of R.java.
// "check R.java aapt-R.java": fails when aapt gave any resource another id, or left one out.
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourceIds {
    private static final Pattern TYPE = Pattern.compile("class\\s+(\\w+)\\s*\\{");
    private static final Pattern FIELD = Pattern.compile("int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");

    static Map<String, Integer> read(Path file) throws Exception {
        Map<String, Integer> ids = new TreeMap<>();
        String type = null;
        for (String line : Files.readAllLines(file)) {
            Matcher t = TYPE.matcher(line);
            if (t.find() && !t.group(1).equals("R")) type = t.group(1);
            Matcher f = FIELD.matcher(line);
            if (type != null && f.find()) ids.put(type + "/" + f.group(1), Integer.decode(f.group(2)));
        }
        return ids;
    }

    public static void main(String[] args) throws Exception {
        Map<String, Integer> committed = read(Path.of(args[1]));
        if (args[0].equals("public")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            committed.forEach((key, id) -> {
                String type = key.substring(0, key.indexOf('/'));
                String name = key.substring(key.indexOf('/') + 1);
                if (type.equals("style")) name = name.replace('_', '.');
                xml.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
            });
            Path out = Path.of(args[2]);
            Files.createDirectories(out.getParent());
            Files.writeString(out, xml.append("</resources>\n").toString());
            return;
        }
        Map<String, Integer> packaged = read(Path.of(args[2]));
        int wrong = 0;
        for (Map.Entry<String, Integer> e : committed.entrySet()) {
            Integer got = packaged.get(e.getKey());
            if (!e.getValue().equals(got)) {
                System.err.printf("resource %s: R.java has 0x%08x, aapt gave %s%n", e.getKey(), e.getValue(),
                    got == null ? "nothing" : String.format("0x%08x", got));
                wrong++;
            }
        }
        if (wrong > 0) throw new IllegalStateException(wrong + " resource ids differ from R.java");
        System.out.println("All " + committed.size() + " resource ids match R.java");
    }
}
