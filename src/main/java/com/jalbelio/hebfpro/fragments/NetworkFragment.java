/*
 * Inflates the network screen and wires its one card to open MyPublicConfigsActivity, passing the
 * boolean extra "public_configs" set to true.
 */
package com.jalbelio.hebfpro.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.activity.MyPublicConfigsActivity;

public class NetworkFragment extends BaseFragment {
    CardView publicConfigsCard;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_network, container, false);
        publicConfigsCard = view.findViewById(R.id.public_card_public_configs);
        // The intent is built when the card is tapped, using the host activity at that moment;
        // "public_configs" must match the key the receiving activity reads.
        publicConfigsCard.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), MyPublicConfigsActivity.class);
            intent.putExtra("public_configs", true);
            getActivity().startActivity(intent);
        });

        return view;
    }

}
