import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Paso de la compilación: copia las clases (classes.jar) de cada AAR de una carpeta
 * a la carpeta de clases indicada. Uso: java ClasesAar.java CARPETA_AAR DESTINO
 */
public class ClasesAar {
    public static void main(String[] args) throws Exception {
        File[] aars = new File(args[0]).listFiles((d, n) -> n.endsWith(".aar"));
        Path destino = Path.of(args[1]);
        for (File aar : aars == null ? new File[0] : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry clases = zip.getEntry("classes.jar");
                if (clases == null) continue;
                try (ZipInputStream in = new ZipInputStream(zip.getInputStream(clases))) {
                    for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                        Path salida = destino.resolve(e.getName()).normalize();
                        if (e.isDirectory()) continue;
                        Files.createDirectories(salida.getParent());
                        Files.copy(in, salida, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
