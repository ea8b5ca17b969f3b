package br.com.eltara.tools;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import br.com.eltara.beans.Ponto;

/**
 * The points of the project open in the editor, and the size of its image.
 */
public class PontoRegistry {

    private static final PontoRegistry instance = new PontoRegistry();

    private List<Ponto> points = new CopyOnWriteArrayList<>();
    private int width;
    private int height;

    public interface PontoVisitor {
        void visit(Ponto p);
    }

    private PontoRegistry() {
    }

    public static PontoRegistry getInstance() {
        return instance;
    }

    /**
     * Shares the project's own list, so the registry stays in step with it.
     */
    public void setPoints(List<Ponto> points, int width, int height) {
        this.points = points;
        this.width = width;
        this.height = height;
    }

    public void forEach(PontoVisitor visitor) {
        for (Ponto p : points) {
            visitor.visit(p);
        }
    }

    public static int getWidth() {
        return instance.width;
    }

    public static int getHeight() {
        return instance.height;
    }
}
