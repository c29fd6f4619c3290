public class ResourceWriter {
    public static void main(String[] args) {
    }
}
