/*
 * Binds CarRecord entries to car_list_item rows, with the first string in the model view and the
 * second in the registration view. Each bind sets a new click listener that passes the record's
 * third string, the car id, to the context through StringCallback. The context given to the
 * constructor must therefore implement StringCallback, because the click casts it.
 */
package mas.carmanagement.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import mas.carmanagement.R;
import mas.carmanagement.model.CarRecord;
import mas.carmanagement.util.StringCallback;

/**
 * Rows of model and registration number; a tap hands the car id to the activity's onItemSelected.
 */
public class CarListAdapter extends RecyclerView.Adapter<CarListAdapter.CarViewHolder> {
    private Context context;
    /**
     * The caller's list object itself is kept, and getItemCount and onBindViewHolder read it on
     * every call.
     */
    private ArrayList<CarRecord> cars;

    public CarListAdapter(Context context, ArrayList<CarRecord> cars, String venderId) {
        this.context = context;
        this.cars = cars;
    }

    @Override
    public CarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so that the RecyclerView adds the row itself while the parent's
        // layout params still apply.
        return new CarViewHolder(LayoutInflater.from(context).inflate(R.layout.car_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(CarViewHolder holder, int position) {
        // The record is final so the anonymous listener can capture the car of this position.
        final CarRecord car = cars.get(position);
        holder.modelView.setText(car.getFirst());
        holder.numberView.setText(car.getSecond());
        // The listener is replaced on every bind, so a recycled row reports the car it shows now,
        // not one it showed earlier.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((StringCallback) context).onItemSelected(car.getThird());
            }
        });
    }

    @Override
    public int getItemCount() {
        return cars.size();
    }

    /**
     * Looks up the two text views once per row, so binding does not call findViewById again.
     */
    static class CarViewHolder extends RecyclerView.ViewHolder {
        TextView modelView, numberView;

        CarViewHolder(View itemView) {
            super(itemView);
            modelView = (TextView) itemView.findViewById(R.id.carmodel);
            numberView = (TextView) itemView.findViewById(R.id.carregno);
        }
    }
}
