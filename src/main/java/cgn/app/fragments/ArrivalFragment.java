package cgn.app.fragments;

/**
 * The arrivals list: DepartureFragment's list for mode 2, which asks for arrivals ("A").
 */
public class ArrivalFragment extends DepartureFragment {
    public ArrivalFragment() {
        super(2);
    }
}
