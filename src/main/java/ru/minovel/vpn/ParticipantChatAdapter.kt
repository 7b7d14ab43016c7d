/*
 * Shows ParticipantChatMessage items in a RecyclerView, one inflated card per message. submit
 * replaces the whole backing list and redraws it, and messages exposes that same list read-only.
 * Each bind fills the sender, body and time text. It then pushes the card to one side with a 56dp
 * margin, depending on mine, and switches the card's background colour and alpha.
 */
package ru.minovel.vpn

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.minovel.vpn.databinding.ItemParticipantChatMessageBinding

class ParticipantChatAdapter : RecyclerView.Adapter<ParticipantChatAdapter.ViewHolder>() {
    private val items = mutableListOf<ParticipantChatMessage>()
    val messages: List<ParticipantChatMessage> get() = items

    /**
     * The elements are copied into items, so later changes to the caller's list stay hidden until
     * the next submit. notifyDataSetChanged then rebinds every row without diffing.
     */
    fun submit(messages: List<ParticipantChatMessage>) {
        items.clear()
        items.addAll(messages)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemParticipantChatMessageBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(
        private val binding: ItemParticipantChatMessageBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(message: ParticipantChatMessage) {
            binding.messageSenderText.text = message.senderDisplayName
            binding.messageBodyText.text = message.text
            binding.messageTimeText.text = message.sentAt
            binding.messageCard.alpha = if (message.mine) 1f else 0.96f

            // Both margins are reset on every bind because holders are recycled. A holder reused
            // from the other side would otherwise keep its old margin.
            val layoutParams = binding.messageCard.layoutParams as ViewGroup.MarginLayoutParams
            // Converts 56dp to pixels at the device density. For example, a density of 2.0 gives
            // 112 px.
            val margin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                56f,
                binding.root.resources.displayMetrics
            ).toInt()
            if (message.mine) {
                layoutParams.marginStart = margin
                layoutParams.marginEnd = 0
                binding.messageCard.setCardBackgroundColor(
                    binding.root.context.getColor(R.color.chat_message_mine_bg)
                )
            } else {
                layoutParams.marginStart = 0
                layoutParams.marginEnd = margin
                binding.messageCard.setCardBackgroundColor(
                    binding.root.context.getColor(R.color.chat_message_other_bg)
                )
            }
            binding.messageCard.layoutParams = layoutParams
        }
    }
}
